/*
 * Builds and shows a three-tab popup for one monitored app on a server: an info tab with CPU,
 * memory, uptime and start/stop/restart controls, a form tab to add or edit the app's name and
 * command, and a stats tab listing its recorded stats. The constructor stores the activity, app
 * and server, then calls setupDialogView, which inflates the layout into the shared view field,
 * adds the tabs, fills them through setupStatusTab, setupStatsTab and setupFormTab, and lastly
 * wraps the view in an Android dialog kept in popupDialog. Click handlers act through the
 * inherited appService or a short-lived DatabaseAppsHandler, then dismiss the popup when it is
 * showing and refresh the activity's fragment for the server. An app whose ID is 0 is treated as
 * new, so only the form tab is shown for it.
 */
package com.fennovel.servermonitorcore.dialog;

import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.fennovel.servermonitorcore.adapter.StatItemAdapter;
import com.fennovel.servermonitorcore.database.DatabaseAppsHandler;
import com.fennovel.servermonitorcore.model.AppModel;
import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorcore.model.StatModel;
import com.fennovel.servermonitorcore.service.FeaturesService;
import com.fennovel.servermonitorlite.BaseActivity;
import com.fennovel.servermonitorlite.R;
import com.flurry.android.FlurryAgent;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.RegexpValidator;

import java.util.List;

/**
 * Extends Dialog, so the base constructor runs before this constructor body and has already
 * created appService by the time setupDialogView and the tab setups call it.
 */
public class AppDialog extends Dialog {

    protected AppModel appModel;
    protected ServerModel serverModel;
    /**
     * Inflated layout root for the whole dialog; set first in setupDialogView and then searched by
     * every setup method for its widgets, so those methods must run after inflation.
     */
    protected View view;

    public AppDialog(BaseActivity context, AppModel app, ServerModel server) {
        FlurryAgent.logEvent("App dialog view");

        // activityContext must be set before setupDialogView, which inflates the layout with it
        // and reads resources and the theme from it.
        activityContext = context;
        appModel = app;
        serverModel = server;
        setupDialogView();
    }

    protected void setupDialogView() {
        view = LayoutInflater.from(activityContext).inflate(R.layout.dialog_app_details, null);

        TabHost tabs = (TabHost) view.findViewById(R.id.tabAppHost);
        // Everything below, including creating and showing the popup, depends on finding the
        // TabHost; without it the dialog is never shown.
        if (tabs != null) {

            // Index into the order the tabs are added below: 0 info, 1 form, 2 stats. A new app
            // (ID 0) or an inactive one opens on the form tab, e.g. ID 7 with inactive status
            // gives 1.
            int tabIndex = 0;
            if (appModel.getID() == 0 || appModel.getStatus() == AppModel.STATUS_INACTIVE) {
                tabIndex = 1;
            }

            // TabHost.setup must run before any addTab when the host is looked up by ID rather
            // than supplied by a TabActivity.
            tabs.setup();

            // Starts as the add label and is replaced by the edit-form label below once the app
            // has a positive ID.
            String detailsTabDetailsName = activityContext.getResources().getString(R.string.app_tab_form_name_add);

            TabHost.TabSpec spec = tabs.newTabSpec("tag1");
            String detailsTabInfoName = activityContext.getResources().getString(R.string.app_tab_info_name);
            spec.setContent(R.id.tab1);
            spec.setIndicator(detailsTabInfoName);
            tabs.addTab(spec);

            if (appModel.getID() > 0) {
                detailsTabDetailsName = activityContext.getResources().getString(R.string.app_tab_form_name);
            }
            spec = tabs.newTabSpec("tag2");
            spec.setContent(R.id.tab2);
            spec.setIndicator(detailsTabDetailsName);
            tabs.addTab(spec);

            String detailsTabAppsName = activityContext.getResources().getString(R.string.app_tab_stats_name);
            spec = tabs.newTabSpec("tag3");
            spec.setContent(R.id.tab3);
            spec.setIndicator(detailsTabAppsName);
            tabs.addTab(spec);

            tabs.setCurrentTab(tabIndex);

            TabWidget tw = (TabWidget) tabs.findViewById(android.R.id.tabs);
            // Title colour comes from a theme attribute, customColorButtonText on Lollipop and
            // later and customColorPrimary before it, resolved so its resourceId can be passed to
            // getColor below.
            TypedValue customColorButtonText = new TypedValue();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activityContext.getTheme().resolveAttribute(R.attr.customColorButtonText, customColorButtonText, true);
            } else {
                activityContext.getTheme().resolveAttribute(R.attr.customColorPrimary, customColorButtonText, true);
            }

            // Styles each tab title: the tab background drawable is applied only on Lollipop and
            // later, while the colour and the 10 sp text size apply on every version.
            for (int i = 0; i < tw.getChildCount(); ++i) {
                View tabView = tw.getChildTabViewAt(i);
                TextView tv = (TextView) tabView.findViewById(android.R.id.title);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tabView.setBackgroundResource(R.drawable.tab_background);
                }
                tv.setTextColor(activityContext.getResources().getColor(customColorButtonText.resourceId));
                tv.setTextSize(10);
            }

            // Info and stats tabs are filled only for a saved app; for a new one they are hidden
            // by child position, 0 and 2, matching the order they were added, leaving only the
            // form tab.
            if (appModel.getID() > 0) {
                setupStatusTab();
                setupStatsTab();
            } else {
                tabs.getTabWidget().getChildAt(0).setVisibility(View.GONE);
                tabs.getTabWidget().getChildAt(2).setVisibility(View.GONE);
            }

            // The form tab is set up in both cases, since it serves adding as well as editing.
            setupFormTab();

            // The popup is built only after every tab and listener is wired, so handlers that
            // dismiss it read the field once it exists.
            popupDialog = new android.app.Dialog(activityContext);
            popupDialog.getWindow().getCurrentFocus();
            // The no-title feature must be requested before setContentView, because Android
            // rejects window features requested after content is added.
            popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            popupDialog.setContentView(view);
            popupDialog.setCancelable(true);
            popupDialog.setOwnerActivity(activityContext);
            popupDialog.show();
        }
    }

    /**
     * Loads the app's stats through appService and shows either the list or the empty-state text.
     * The list is final so the click listener can index it by the clicked position.
     */
    protected void setupStatsTab() {
        final List<StatModel> statsList = appService.getAppStatsList(activityContext, appModel);

        ListView statsListView = (ListView) view.findViewById(R.id.statsAppListView);
        TextView statsEmptyText = (TextView) view.findViewById(R.id.statsAppEmptyText);

        if (statsListView != null) {
            // A null list is handled the same as an empty one.
            if (statsList == null || statsList.isEmpty()) {
                statsEmptyText.setVisibility(View.VISIBLE);
                statsListView.setVisibility(View.GONE);
            } else {
                statsEmptyText.setVisibility(View.GONE);
                statsListView.setVisibility(View.VISIBLE);
                statsListView.setAdapter(new StatItemAdapter(activityContext, statsList));
                statsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                        // Tapping a row toggles its message view between visible and gone; rows
                        // whose stat is null or has no message are ignored. The toggle state lives
                        // only in the row view, not in the StatModel.
                        StatModel statModel = statsList.get(position);

                        if (statModel == null || statModel.getMessage() == null || statModel.getMessage().isEmpty()) {
                            return;
                        }

                        TextView statItemMessage = (TextView) v.findViewById(R.id.statItemMessage);

                        if (statItemMessage != null) {
                            if (statItemMessage.getVisibility() == View.VISIBLE) {
                                statItemMessage.setVisibility(View.GONE);
                            } else {
                                statItemMessage.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Fills the info tab for a saved app and wires the start, stop and restart buttons; the ID
     * check repeats the caller's condition, so for a new app nothing here runs.
     */
    protected void setupStatusTab() {
        if (appModel.getID() > 0) {

            CardView startAppButton = (CardView) view.findViewById(R.id.startAppButton);
            CardView stopAppButton = (CardView) view.findViewById(R.id.stopAppButton);
            CardView restartAppButton = (CardView) view.findViewById(R.id.restartAppButton);

            TextView appItemCpu = (TextView) view.findViewById(R.id.appItemCpu);
            TextView appItemMemory = (TextView) view.findViewById(R.id.appItemMemory);
            TextView appItemUptime = (TextView) view.findViewById(R.id.appItemUptime);

            LinearLayout appFormButtonsControlRow = (LinearLayout) view.findViewById(R.id.appFormButtonsControlRow);

            // CPU and memory strings get a percent sign appended, e.g. "12.5" shows as "12.5%";
            // null or empty values, like a missing uptime, show the empty-item placeholder
            // instead.
            String cpuString = appModel.getCpu();
            if (cpuString != null && !cpuString.isEmpty()) {
                appItemCpu.setText(cpuString + "%");
            } else {
                appItemCpu.setText(R.string.details_item_empty);
            }

            String memoryString = appModel.getMemory();
            if (memoryString != null && !memoryString.isEmpty()) {
                appItemMemory.setText(memoryString + "%");
            } else {
                appItemMemory.setText(R.string.details_item_empty);
            }

            String uptimeString = appModel.getUptime();
            if (uptimeString != null && !uptimeString.isEmpty()) {
                appItemUptime.setText(uptimeString);
            } else {
                appItemUptime.setText(R.string.details_item_empty);
            }

            // Controls are offered only when getHasLinuxService is positive: a stopped app hides
            // stop and keeps start, any other status hides start and keeps stop, and restart stays
            // in both cases. Otherwise the whole control row is hidden.
            if (appModel.getHasLinuxService() > 0) {
                if (appModel.isStatus(AppModel.STATUS_STOPPED)) {
                    stopAppButton.setVisibility(View.GONE);
                } else {
                    startAppButton.setVisibility(View.GONE);
                }
            } else {
                appFormButtonsControlRow.setVisibility(View.GONE);
            }

            // Final copy so the anonymous listeners can capture the model.
            final AppModel finalAppModel = appModel;

            // Each control button is also gated by FeaturesService.hasFeature with feature 4;
            // without it the button is hidden even if the check above left it visible. A click
            // sends the matching command through appService, closes the popup if showing and
            // refreshes the server's fragment.
            if (startAppButton != null) {
                if (FeaturesService.hasFeature(activityContext, 4)) {
                    startAppButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            appService.controlApp(activityContext, finalAppModel, serverModel, AppModel.COMMAND_START);
                            if (popupDialog != null && popupDialog.isShowing()) {
                                popupDialog.dismiss();
                            }
                            activityContext.refreshFragment(serverModel);
                        }
                    });
                } else {
                    startAppButton.setVisibility(View.GONE);
                }
            }

            if (stopAppButton != null) {
                if (FeaturesService.hasFeature(activityContext, 4)) {
                    stopAppButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            appService.controlApp(activityContext, finalAppModel, serverModel, AppModel.COMMAND_STOP);
                            if (popupDialog != null && popupDialog.isShowing()) {
                                popupDialog.dismiss();
                            }
                            activityContext.refreshFragment(serverModel);
                        }
                    });
                } else {
                    stopAppButton.setVisibility(View.GONE);
                }
            }

            if (restartAppButton != null) {
                if (FeaturesService.hasFeature(activityContext, 4)) {
                    restartAppButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            appService.controlApp(activityContext, finalAppModel, serverModel, AppModel.COMMAND_RESTART);
                            if (popupDialog != null && popupDialog.isShowing()) {
                                popupDialog.dismiss();
                            }
                            activityContext.refreshFragment(serverModel);
                        }
                    });
                } else {
                    restartAppButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fills the add/edit form and wires save, disable, enable and delete. For a saved app the
     * fields are prefilled and only one of disable or enable stays visible, chosen by status; for
     * a new app appFormButtonsRow is hidden.
     */
    protected void setupFormTab() {

        CardView saveAppButton = (CardView) view.findViewById(R.id.saveAppButton);
        CardView disableAppButton = (CardView) view.findViewById(R.id.disableAppButton);
        CardView enableAppButton = (CardView) view.findViewById(R.id.enableAppButton);
        CardView deleteAppButton = (CardView) view.findViewById(R.id.deleteAppButton);

        LinearLayout appFormButtonsRow = (LinearLayout) view.findViewById(R.id.appFormButtonsRow);

        final MaterialEditText formAppName = (MaterialEditText) view.findViewById(R.id.formAppName);
        final MaterialEditText formAppCommand = (MaterialEditText) view.findViewById(R.id.formAppCommand);

        // Rejects an empty command; the save handler calls validate and does nothing further when
        // it fails, leaving the popup open.
        formAppCommand.addValidator(new RegexpValidator(
                activityContext.getResources().getString(R.string.validation_form_command_not_empty),
                ".+"
        ));

        final AppModel finalAppModel = appModel;

        if (appModel.getID() > 0) {
            formAppName.setText(appModel.getName());
            formAppCommand.setText(appModel.getCommand());
            if (appModel.isStatus(AppModel.STATUS_INACTIVE)) {
                disableAppButton.setVisibility(View.GONE);
            } else {
                enableAppButton.setVisibility(View.GONE);
            }
        } else {
            appFormButtonsRow.setVisibility(View.GONE);
        }

        if (saveAppButton != null) {
            saveAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The analytics event is recorded on every tap, even when validation then
                    // fails.
                    FlurryAgent.logEvent("App edit details");

                    if (formAppCommand.validate()) {
                        String appNameString = formAppName.getText().toString();
                        String addCommandString = formAppCommand.getText().toString();
                        // A blank name falls back to the command, e.g. name "" and command
                        // "backup.sh" saves with name "backup.sh".
                        if (appNameString.isEmpty()) appNameString = addCommandString;

                        // The shared model is changed in memory before the database write, so the
                        // new values stay on the model even if the write throws.
                        finalAppModel.setName(appNameString);
                        finalAppModel.setCommand(addCommandString);

                        DatabaseAppsHandler databaseAppsHandler = new DatabaseAppsHandler(activityContext);
                        // A positive ID means an existing row to update; otherwise addApp inserts
                        // it and the returned row ID becomes the model's ID. Each path closes the
                        // handler in finally whether or not the call throws, and exceptions are
                        // only logged.
                        if (finalAppModel != null && finalAppModel.getID() > 0) {
                            try {
                                databaseAppsHandler.updateApp(finalAppModel);
                            } catch (Exception uae) {
                                Log.e("showAppFormDialog", "updateAppAction:databaseAppsHandler exception " + uae.toString());
                            } finally {
                                if (databaseAppsHandler != null) databaseAppsHandler.close();
                            }
                        } else {
                            try {
                                long newAppId = databaseAppsHandler.addApp(finalAppModel);
                                finalAppModel.setID(newAppId);
                            } catch (Exception cae) {
                                Log.e("showAppFormDialog", "createAppAction:databaseAppsHandler exception " + cae.toString());
                            } finally {
                                if (databaseAppsHandler != null) databaseAppsHandler.close();
                            }
                        }

                        // App info is fetched only once the app has a positive ID, so if the
                        // insert threw and the ID is still 0 no fetch is made.
                        if (finalAppModel.getID() > 0) {
                            appService.getAppInfo(activityContext, finalAppModel, serverModel);
                        }

                        // Here the fragment refresh sits inside the showing check, so it runs only
                        // when the popup was still open.
                        if (popupDialog != null && popupDialog.isShowing()) {
                            popupDialog.dismiss();
                            activityContext.refreshFragment(serverModel);
                        }
                    }
                }
            });
        }

        if (disableAppButton != null) {
            disableAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status is set on the model first and then persisted; the toast, dismissal
                    // and refresh follow whether or not updateApp threw, since exceptions are only
                    // logged.
                    finalAppModel.setStatus(AppModel.STATUS_INACTIVE);

                    DatabaseAppsHandler databaseAppsHandler = new DatabaseAppsHandler(activityContext);
                    try {
                        databaseAppsHandler.updateApp(finalAppModel);
                    } catch (Exception uae) {
                        Log.e("showAppFormDialog", "disableAppAction:databaseAppsHandler exception " + uae.toString());
                    } finally {
                        if (databaseAppsHandler != null) databaseAppsHandler.close();
                    }

                    String notificationAppDisabled = activityContext.getResources().getString(R.string.notification_app_disabled);
                    Toast.makeText(activityContext, notificationAppDisabled, Toast.LENGTH_SHORT).show();
                    if (popupDialog != null && popupDialog.isShowing()) {
                        popupDialog.dismiss();
                    }

                    activityContext.refreshFragment(serverModel);
                }
            });
        }

        if (enableAppButton != null) {
            enableAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // App info is refetched right after the update inside the same try, so a
                    // failed update skips the fetch while the toast and refresh still happen.
                    finalAppModel.setStatus(AppModel.STATUS_ACTIVE);
                    DatabaseAppsHandler databaseAppsHandler = new DatabaseAppsHandler(activityContext);
                    try {
                        databaseAppsHandler.updateApp(finalAppModel);
                        appService.getAppInfo(activityContext, finalAppModel, serverModel);
                    } catch (Exception uae) {
                        Log.e("showAppFormDialog", "enableAppButtonAction:databaseAppsHandler exception " + uae.toString());
                    } finally {
                        if (databaseAppsHandler != null) databaseAppsHandler.close();
                    }

                    String notificationAppEnabled = activityContext.getResources().getString(R.string.notification_app_enabled);
                    Toast.makeText(activityContext, notificationAppEnabled, Toast.LENGTH_SHORT).show();
                    if (popupDialog != null && popupDialog.isShowing()) {
                        popupDialog.dismiss();
                    }

                    activityContext.refreshFragment(serverModel);
                }
            });
        }

        if (deleteAppButton != null) {
            deleteAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes the app's row, then reports, closes and refreshes as disable does,
                    // regardless of whether deleteApp threw.
                    DatabaseAppsHandler databaseAppsHandler = new DatabaseAppsHandler(activityContext);
                    try {
                        databaseAppsHandler.deleteApp(finalAppModel);
                    } catch (Exception uae) {
                        Log.e("showAppFormDialog", "deleteAppAction:databaseAppsHandler exception " + uae.toString());
                    } finally {
                        if (databaseAppsHandler != null) databaseAppsHandler.close();
                    }

                    String notificationAppEnabled = activityContext.getResources().getString(R.string.notification_app_deleted);
                    Toast.makeText(activityContext, notificationAppEnabled, Toast.LENGTH_SHORT).show();
                    if (popupDialog != null && popupDialog.isShowing()) {
                        popupDialog.dismiss();
                    }

                    activityContext.refreshFragment(serverModel);
                }
            });
        }

    }

}
