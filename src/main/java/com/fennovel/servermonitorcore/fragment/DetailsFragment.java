/*
 * Shows one server in three tabs and handles the actions taken on it. onCreateView creates
 * AppService, inflates the layout into the view field and calls setupDetailsView. That method
 * reads the server from the "serverModel" argument and an optional "tabTag", builds and styles the
 * tabs, then fills each one. Without a server it returns to the server list with a toast. Buttons
 * edit, delete, refresh, enable or disable the server, open stats and add or edit apps, several of
 * them through BaseActivity. Every setup method finds its widgets in view, so view must be
 * inflated first.
 */
package com.fennovel.servermonitorcore.fragment;

import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.fennovel.servermonitorcore.adapter.AppItemAdapter;
import com.fennovel.servermonitorcore.model.AppModel;
import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorcore.service.FeaturesService;
import com.fennovel.servermonitorlite.BaseActivity;
import com.fennovel.servermonitorlite.R;
import com.fennovel.servermonitorcore.service.AppService;
import com.flurry.android.FlurryAgent;
import com.software.shell.fab.ActionButton;

import java.util.LinkedHashMap;
import java.util.List;

public class DetailsFragment extends Fragment {
    /**
     * Root layout from onCreateView; every setup method looks up its widgets in it.
     */
    protected View view;
    protected AppService appService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupActionBar(null);
        FlurryAgent.logEvent("Server details view");

        appService = new AppService();
        view = inflater.inflate(R.layout.fragment_details, container, false);
        // Runs after view is assigned, since every setup step below reads children of view.
        setupDetailsView();

        return view;
    }

    public void setupDetailsView() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            // BaseFragment.setupDetailsFragment stores the server under this key.
            final ServerModel serverModel = bundle.getParcelable("serverModel");
            // Optional; a null or empty tag falls back to the first tab below.
            String tabTag = bundle.getString("tabTag");

            if (serverModel != null) {
                // The action bar title becomes the server name, replacing the null title set in
                // onCreateView.
                setupActionBar(serverModel.getName());

                TabHost tabHost = (TabHost) view.findViewById(R.id.tabHost);
                if (tabHost != null) {
                    // A TabHost found by id must have setup() called before any addTab call.
                    tabHost.setup();

                    // The tags "tagStatus", "tagDetails" and "tagServices" are the values
                    // setCurrentTabByTag accepts and onTabChanged reports, so renaming one changes
                    // which stored tag reopens which tab.
                    TabHost.TabSpec spec = tabHost.newTabSpec("tagStatus");
                    String detailsTabInfoName = getResources().getString(R.string.details_tab_info_name);
                    spec.setContent(R.id.tab1);
                    spec.setIndicator(detailsTabInfoName);
                    tabHost.addTab(spec);

                    String detailsTabDetailsName = getResources().getString(R.string.details_tab_details_name);
                    spec = tabHost.newTabSpec("tagDetails");
                    spec.setContent(R.id.tab2);
                    spec.setIndicator(detailsTabDetailsName);
                    tabHost.addTab(spec);

                    String detailsTabAppsName = getResources().getString(R.string.details_tab_apps_name);
                    spec = tabHost.newTabSpec("tagServices");
                    spec.setContent(R.id.tab3);
                    spec.setIndicator(detailsTabAppsName);
                    tabHost.addTab(spec);

                    if (tabTag == null || tabTag.isEmpty()) {
                        tabTag = "tagStatus";
                    }

                    // For example, a tabTag of "tagServices" opens the apps tab, and a missing tag
                    // opens the status tab.
                    tabHost.setCurrentTabByTag(tabTag);

                    TabWidget tw = (TabWidget)tabHost.findViewById(android.R.id.tabs);
                    // The tab title color comes from the theme: customColorButtonText on Lollipop
                    // and later, customColorPrimary before. Its resourceId is then passed to
                    // getColor, so the attribute must reference a color resource.
                    TypedValue customColorButtonText = new TypedValue();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getActivity().getTheme().resolveAttribute(R.attr.customColorButtonText, customColorButtonText, true);
                    } else {
                        getActivity().getTheme().resolveAttribute(R.attr.customColorPrimary, customColorButtonText, true);
                    }

                    // Visits each tab indicator and colors its title, found under the framework id
                    // android.R.id.title.
                    for(int i = 0; i < tw.getChildCount(); i++){
                        View tabView = tw.getChildTabViewAt(i);
                        TextView tv = (TextView) tabView.findViewById(android.R.id.title);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The custom tab background is applied only on Lollipop and later;
                            // older versions keep the default background.
                            tabView.setBackgroundResource(R.drawable.tab_background);
                        }
                        tv.setTextColor(getResources().getColor(customColorButtonText.resourceId));
                    }

                    // Tabs are filled after the styling; all three use the same serverModel from
                    // the arguments.
                    setupStatusTab(serverModel);
                    setupDetailsTab(serverModel);
                    setupAppsTab(serverModel);

                    // Set after setCurrentTabByTag, so the initial selection is not reported; only
                    // later switches store their tag in BaseActivity.
                    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                        @Override
                        public void onTabChanged(String tabTag) {
                            BaseActivity baseActivity = (BaseActivity) getActivity();
                            // getActivity returns null once the fragment is detached, so the tag
                            // is stored only while it is attached.
                            if (baseActivity != null) {
                                baseActivity.setOpenTabTag(tabTag);
                            }
                        }

                    });
                }
            } else {
                // Arguments without a server are handled the same way as no arguments: back to the
                // list with a message.
                String emptyDetailsMessage = getResources().getString(R.string.empty_details_message);
                setupBaseFragment(emptyDetailsMessage);
            }
        } else {
            String emptyDetailsMessage = getResources().getString(R.string.empty_details_message);
            setupBaseFragment(emptyDetailsMessage);
        }
    }

    protected void setupStatusTab(ServerModel serverModel) {
        // Fills the status tab with name, host, last request, uptime and three load averages, then
        // sets up that tab's buttons.
        TextView itemName = (TextView) view.findViewById(R.id.detailsItemName);
        itemName.setText(serverModel.getName());

        TextView serverItemIp = (TextView) view.findViewById(R.id.detailsItemIp);
        serverItemIp.setText(serverModel.getHost());

        TextView serverItemUpdated = (TextView) view.findViewById(R.id.detailsItemUpdated);
        // Null and empty values both show the details_item_empty placeholder; the same rule
        // repeats for the fields below.
        if (serverModel.getLastRequest() != null && ! serverModel.getLastRequest().isEmpty()) {
            serverItemUpdated.setText(serverModel.getLastRequest());
        } else {
            serverItemUpdated.setText(R.string.details_item_empty);
        }

        TextView detailsItemUptime = (TextView) view.findViewById(R.id.detailsItemUptime);
        String uptimeString = serverModel.getUptime(getActivity());
        if (uptimeString != null && ! uptimeString.isEmpty()) {
            detailsItemUptime.setText(uptimeString);
        } else {
            detailsItemUptime.setText(R.string.details_item_empty);
        }

        TextView detailsItemLoadAverage1 = (TextView) view.findViewById(R.id.detailsItemLoadAverage1);
        TextView detailsItemLoadAverage2 = (TextView) view.findViewById(R.id.detailsItemLoadAverage2);
        TextView detailsItemLoadAverage3 = (TextView) view.findViewById(R.id.detailsItemLoadAverage3);
        // Keys "1", "5" and "15" fill the three load average views in that order. A missing or
        // empty key blanks only its own view; for example, a map holding only "1" fills the first
        // view and shows the placeholder in the other two.
        LinkedHashMap<String, String> loadAverageMap = serverModel.getLoadAverage(getActivity());
        if (loadAverageMap != null && ! loadAverageMap.isEmpty()) {
            if (loadAverageMap.get("1") != null && ! loadAverageMap.get("1").isEmpty()) {
                detailsItemLoadAverage1.setText(loadAverageMap.get("1"));
            } else {
                detailsItemLoadAverage1.setText(R.string.details_item_empty);
            }

            if (loadAverageMap.get("5") != null && ! loadAverageMap.get("5").isEmpty()) {
                detailsItemLoadAverage2.setText(loadAverageMap.get("5"));
            } else {
                detailsItemLoadAverage2.setText(R.string.details_item_empty);
            }

            if (loadAverageMap.get("15") != null && ! loadAverageMap.get("15").isEmpty()) {
                detailsItemLoadAverage3.setText(loadAverageMap.get("15"));
            } else {
                detailsItemLoadAverage3.setText(R.string.details_item_empty);
            }
        } else {
            detailsItemLoadAverage1.setText(R.string.details_item_empty);
            detailsItemLoadAverage2.setText(R.string.details_item_empty);
            detailsItemLoadAverage3.setText(R.string.details_item_empty);
        }

        // Status text and color are set here and set again by refreshServer after each refresh.
        setupStatus(serverModel);

        // Copied into a final local so the anonymous listeners below can capture it.
        final ServerModel finalServerModel = serverModel;

        CardView editButton = (CardView) view.findViewById(R.id.editButton);
        if (editButton != null) {
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupFormFragment(finalServerModel);
                }
            });
        }

        CardView deleteButton = (CardView) view.findViewById(R.id.deleteServerButton);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On true the fragment returns to the server list with a message; on false it
                    // stays here and shows an error toast.
                    boolean result = appService.deleteServer(getActivity(), finalServerModel);
                    if (result) {
                        String serverDeletedMessage = getResources().getString(R.string.notification_server_deleted);
                        setupBaseFragment(serverDeletedMessage);
                    } else {
                        String serverDeleteErrorMessage = getResources().getString(R.string.notification_server_delete_error);
                        Toast.makeText(getActivity(), serverDeleteErrorMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        ActionButton refreshButton = (ActionButton) view.findViewById(R.id.refreshButton);
        if (refreshButton != null) {
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String serverRefreshMessage = getResources().getString(R.string.notification_server_refreshing);
                    Toast.makeText(getActivity(), serverRefreshMessage, Toast.LENGTH_SHORT).show();
                    // The toast is queued before the refresh call runs.
                    refreshServer(finalServerModel);
                }
            });
        }

        ActionButton statsButton = (ActionButton) view.findViewById(R.id.statsButton);
        if (statsButton != null) {
            statsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity activity = (BaseActivity) getActivity();
                    // Assumes the host activity is a BaseActivity, as the other button handlers
                    // here also do.
                    activity.showStatsDialog(finalServerModel);
                }
            });
        }

        CardView disableServerButton = (CardView) view.findViewById(R.id.disableServerButton);
        CardView enableServerButton = (CardView) view.findViewById(R.id.enableServerButton);

        // When both buttons exist, exactly one stays visible: enable for an inactive server,
        // disable for any other status.
        if (disableServerButton != null && enableServerButton != null) {
            // status 4: server is inactive
            if (finalServerModel.isStatus(ServerModel.STATUS_INACTIVE)) {
                disableServerButton.setVisibility(View.GONE);
            } else {
                enableServerButton.setVisibility(View.GONE);
            }
        }

        // Taken once here; the enable and disable listeners use this reference rather than calling
        // getActivity at click time.
        final BaseActivity activity = (BaseActivity) getActivity();

        if (disableServerButton != null) {
            disableServerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String serverDisabledMessage = getResources().getString(R.string.notification_server_disabled);
                    Toast.makeText(getActivity(), serverDisabledMessage, Toast.LENGTH_SHORT).show();
                    // disableServer returns the updated model, and refreshFragment redraws the
                    // screen with it.
                    ServerModel updatedServerModel = appService.disableServer(activity, finalServerModel);
                    activity.refreshFragment(updatedServerModel);
                }
            });
        }

        if (enableServerButton != null) {
            enableServerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts as the unchanged model so refreshFragment still runs when the
                    // password check fails.
                    ServerModel updatedServerModel = finalServerModel;
                    // Without a password the server is not enabled; a toast asks for one and the
                    // screen is redrawn with the old model.
                    if (finalServerModel.checkPassword()) {
                        String serverEnabledMessage = getResources().getString(R.string.notification_server_enabled);
                        Toast.makeText(getActivity(), serverEnabledMessage, Toast.LENGTH_SHORT).show();
                        updatedServerModel = appService.enableServer(activity, finalServerModel);
                    } else {
                        String serverSetPasswordMessage = getResources().getString(R.string.notification_server_empty_password);
                        Toast.makeText(getActivity(), serverSetPasswordMessage, Toast.LENGTH_SHORT).show();
                    }
                    activity.refreshFragment(updatedServerModel);
                }
            });
        }
    }

    protected void setupDetailsTab(ServerModel serverModel) {
        TextView detailsItemOs = (TextView) view.findViewById(R.id.detailsItemOs);
        String osString = serverModel.getOs();
        if (osString != null && ! osString.isEmpty()) {
            detailsItemOs.setText(osString);
        } else {
            detailsItemOs.setText(R.string.details_item_empty);
        }

        TextView detailsItemOsVersion = (TextView) view.findViewById(R.id.detailsItemOsVersion);
        String osVersionString = serverModel.getOsVersion();
        if (osVersionString != null && ! osVersionString.isEmpty()) {
            detailsItemOsVersion.setText(osVersionString);
        } else {
            detailsItemOsVersion.setText(R.string.details_item_empty);
        }

        TextView detailsItemCountTasks = (TextView) view.findViewById(R.id.detailsItemCountTasks);
        // Only counts above zero are printed; a count of 0 shows the placeholder.
        if (serverModel.getCountTasks() > 0) {
            detailsItemCountTasks.setText(String.valueOf(serverModel.getCountTasks()));
        } else {
            detailsItemCountTasks.setText(R.string.details_item_empty);
        }
    }

    protected void setupAppsTab(ServerModel serverModel) {
        // The apps tab holds only the grid.
        setupAppsGrid(serverModel);
    }

    protected void refreshServer(ServerModel serverModel) {
        // Only the status line is redrawn from the returned model; the other fields keep the
        // values set when the tabs were built.
        ServerModel updateServerModel = appService.refreshServer((BaseActivity) getActivity(), serverModel);
        setupStatus(updateServerModel);
        // Widgets are refreshed as well after every manual refresh.
        appService.refreshWidgets(getActivity());
    }

    protected void setupStatus(ServerModel serverModel) {
        TextView serverItemStatus = (TextView) view.findViewById(R.id.detailsItemStatus);

        // Each status constant maps to its own string and color; a status matching no case leaves
        // the text and color unchanged.
        switch (serverModel.getStatus()) {
            case ServerModel.STATUS_NEW:
                serverItemStatus.setText(R.string.server_item_status_new);
                serverItemStatus.setTextColor(getActivity().getResources().getColor(R.color.status_new));
                break;
            case ServerModel.STATUS_ACTIVE:
                serverItemStatus.setText(R.string.server_item_status_active);
                serverItemStatus.setTextColor(getActivity().getResources().getColor(R.color.status_active));
                break;
            case ServerModel.STATUS_ERROR:
                serverItemStatus.setText(R.string.server_item_status_error);
                serverItemStatus.setTextColor(getActivity().getResources().getColor(R.color.status_error));
                break;
            case ServerModel.STATUS_REFRESHING:
                serverItemStatus.setText(R.string.server_item_status_refreshing);
                serverItemStatus.setTextColor(getActivity().getResources().getColor(R.color.status_refreshing));
                break;
            case ServerModel.STATUS_INACTIVE:
                serverItemStatus.setText(R.string.server_item_status_inactive);
                serverItemStatus.setTextColor(getActivity().getResources().getColor(R.color.status_inactive));
                break;
            case ServerModel.STATUS_NO_CONNECTION:
                serverItemStatus.setText(R.string.server_item_status_no_connection);
                serverItemStatus.setTextColor(getActivity().getResources().getColor(R.color.status_no_connection));
                break;
            case ServerModel.STATUS_NO_INTERNET:
                serverItemStatus.setText(R.string.server_item_status_no_internet);
                serverItemStatus.setTextColor(getActivity().getResources().getColor(R.color.status_no_internet));
                break;
        }
    }

    protected void setupAppsGrid(final ServerModel serverModel) {
        TextView appsEmptyText = (TextView) view.findViewById(R.id.appsEmptyText);
        GridView appsGridView = (GridView) view.findViewById(R.id.appsGridView);
        ActionButton addAppButton = (ActionButton) view.findViewById(R.id.addAppButton);

        if (addAppButton != null) {
            // Adding apps requires feature 4 from FeaturesService; without it the add button is
            // hidden.
            if (FeaturesService.hasFeature(getActivity(), 4)) {
                addAppButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseActivity activity = (BaseActivity) getActivity();
                        // A new AppModel built from the server's ID, so the form creates an app
                        // tied to this server.
                        activity.showAppFormDialog(new AppModel(serverModel.getID()), serverModel);
                    }
                });
            } else {
                addAppButton.setVisibility(View.GONE);
            }
        }

        final List<AppModel> appsList = appService.getAppsList(getActivity(), serverModel);
        // Any non-null list hides the empty text, even a list with no entries; the empty text is
        // shown only when the grid is missing or the list is null.
        if (appsGridView != null && appsList != null) {
            appsEmptyText.setVisibility(View.GONE);
            appsGridView.setAdapter(new AppItemAdapter(getActivity(), appsList));
            appsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes appsList directly; a tap opens the same form dialog as
                    // the add button, but for the existing app.
                    AppModel appModel = appsList.get(position);
                    if (appModel != null) {
                        BaseActivity activity = (BaseActivity) getActivity();
                        activity.showAppFormDialog(appModel, serverModel);
                    }
                }

            });
        } else {
            appsEmptyText.setVisibility(View.VISIBLE);
        }
    }

    protected void setupFormFragment(ServerModel serverModel) {
        Bundle bundle = new Bundle();
        // FormFragment receives the server to edit under "serverModel", whereas the add path in
        // BaseFragment sends an empty bundle.
        bundle.putParcelable("serverModel", serverModel);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_from_top, R.anim.slide_to_bottom);
        Fragment fragment = new FormFragment();
        fragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.container, fragment, "FormFragment");
        fragmentTransaction.commit();
    }

    protected void setupBaseFragment(String messageText) {
        // The message is shown before the swap back to the list.
        Toast.makeText(getActivity(), messageText, Toast.LENGTH_SHORT).show();
        
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_from_left, R.anim.slide_to_right);
        // Created without arguments; BaseFragment loads the server list again in its onCreateView.
        Fragment fragment = new BaseFragment();
        fragmentTransaction.replace(R.id.container, fragment, "BaseFragment");
        fragmentTransaction.commit();
    }

}
