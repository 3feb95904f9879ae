/*
 * Settings screen for the app, shown inside a BaseActivity: it takes the activity's billing
 * Checkout when attached, loads the product inventory and opens a purchase flow on create, and
 * builds a two-tab layout when its view is made. The General tab writes each control's value
 * straight to the shared preferences file and, for refresh changes, reschedules the alarm in
 * AlarmBroadcastReceiver. When the inventory finishes loading, its in-app products fill the
 * features list, and a click on an unowned item starts a purchase. A completed purchase enables
 * the feature through FeaturesService, then reloads the inventory so the list is rebuilt. The
 * callbacks use the view field, so they depend on onCreateView having run first.
 */
package com.fennovel.servermonitorcore.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.fennovel.servermonitorcore.AlarmBroadcastReceiver;
import com.fennovel.servermonitorcore.AppApplication;
import com.fennovel.servermonitorcore.adapter.FeatureItemAdapter;
import com.fennovel.servermonitorcore.service.FeaturesService;
import com.fennovel.servermonitorlite.BaseActivity;
import com.fennovel.servermonitorlite.R;
import com.fennovel.servermonitorcore.service.AppService;
import com.flurry.android.FlurryAgent;
import com.software.shell.fab.ActionButton;

import java.util.ArrayList;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

public class SettingsFragment extends Fragment {

    /**
     * Filled in onCreate from checkout and reloaded after each purchase or consume, so that
     * InventoryLoadedListener can rebuild the feature list.
     */
    protected Inventory inventory;
    /**
     * Owned by the host activity and only borrowed here; it is used for the purchase flow and for
     * every billing request.
     */
    protected ActivityCheckout checkout;
    /**
     * The inflated settings layout; setupTabs, setupGeneralTab and InventoryLoadedListener look up
     * their widgets in it.
     */
    protected View view;
    protected AppService appService;

    protected ListView featuresListView;
    /**
     * Replaced on each inventory load; OnSkuClickListener reads the clicked Sku and its purchase
     * token from it.
     */
    private FeatureItemAdapter featureItemAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast assumes the host is a BaseActivity; any other activity throws
        // ClassCastException here.
        BaseActivity activityObject = (BaseActivity) activity;
        checkout = activityObject.getCheckout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This needs checkout, so onAttach must already have run; in the fragment lifecycle it
        // does.
        inventory = checkout.loadInventory();
        // The flag keeps the purchase flow from being created twice; onDestroy clears it, so a
        // later onCreate makes a new one.
        if (!isPurchaseFlowInited) {
            checkout.createPurchaseFlow(new PurchaseListener());
            isPurchaseFlowInited = true;
        }
    }

    @Override
    public void onDestroy() {
        // Destroying the purchase flow here ties its lifetime to the fragment, which matches its
        // creation in onCreate.
        if (checkout != null) {
            checkout.destroyPurchaseFlow();
            isPurchaseFlowInited = false;
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //action bar subtitle
        String title = getResources().getString(R.string.subtitle_settings);
        setupActionBar(title);
        FlurryAgent.logEvent("Settings view");

        // A new AppService is made each time the view is created, so nothing in it survives from
        // an earlier view.
        appService = new AppService();
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        AppApplication.hideSoftKeyboardOnDrag(getActivity(), view);
        // Tabs and their controls are set up before the inventory listener is registered; the
        // listener writes into the same view.
        setupTabs();

        //products
        inventory.whenLoaded(new InventoryLoadedListener());

        return view;
    }

    /**
     * Does nothing if the layout has no TabHost with this id, and then the General tab controls
     * are not wired either.
     */
    public void setupTabs() {
        TabHost tabs = (TabHost)view.findViewById(R.id.settingsTabAppHost);

        if(tabs!=null) {
            // Index 0 opens the General tab first.
            final int  firstTab = 0;

            // TabHost.setup() is required before addTab when the TabHost is found in a layout
            // rather than hosted by a TabActivity.
            tabs.setup();

            //1
            String name1 = getActivity().getResources().getString(R.string.settings_tab_general);
            TabHost.TabSpec spec1 = tabs.newTabSpec("tabGeneral");
            spec1.setContent(R.id.tabGeneral);
            spec1.setIndicator(name1);
            tabs.addTab(spec1);
            //2
            String name2 = getActivity().getResources().getString(R.string.settings_tab_additional);
            TabHost.TabSpec spec2 = tabs.newTabSpec("tabAdditional");
            spec2.setContent(R.id.tabAdditional);
            spec2.setIndicator(name2);
            tabs.addTab(spec2);

            tabs.setCurrentTab(firstTab);

            //manage color of tabs
            final TabWidget tw = (TabWidget) tabs.findViewById(android.R.id.tabs);
            // On Lollipop and later the title colour comes from the customColorButtonText theme
            // attribute, and on older versions from customColorPrimary.
            final TypedValue customColorButtonText  = new TypedValue();
            // Looks up the attribute Index of color you need
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getActivity().getTheme().resolveAttribute(R.attr.customColorButtonText, customColorButtonText, true);
            else getActivity().getTheme().resolveAttribute(R.attr.customColorPrimary, customColorButtonText, true);

            // getChildCount counts the two tabs just added, so each tab title gets the resolved
            // colour.
            for (int i = 0; i < tw.getChildCount(); i++) {
                View tabView = tw.getChildTabViewAt(i);
                final TextView tv = (TextView) tabView.findViewById(android.R.id.title);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tabView.setBackgroundResource(R.drawable.tab_background);
                }
                // Uses resourceId, so the theme attribute must refer to a colour resource rather
                // than hold an inline colour value.
                tv.setTextColor(getResources().getColor(customColorButtonText.resourceId));
            }

            //setup tabs
            setupGeneralTab();
            setupProTab();
        }
    }

    /**
     * Stored values are ints: 0 and 1 for the switches, and list positions for the theme and
     * frequency spinners.
     */
    public void setupGeneralTab() {
        //preferences
        SharedPreferences prefs = getActivity().getSharedPreferences("com.fennovel.ServerMonitor", Context.MODE_PRIVATE);
        // Both spinner defaults come from integer resources, and those numbers are used directly
        // as spinner positions.
        final int appTheme = prefs.getInt("appTheme", getActivity().getResources().getInteger(R.integer.app_theme_default));
        final int refreshFrequency = prefs.getInt("refreshFrequency", getActivity().getResources().getInteger(R.integer.frequency_30_minutes));
        final int notificationsStatus = prefs.getInt("notificationsStatus", 1);
        final int refreshStatus = prefs.getInt("refreshStatus", 1);
        final int batteryCheck = prefs.getInt("batteryCheck", 1);

        Switch notificationsSwitch = (Switch)view.findViewById(R.id.notificationsSwitch);
        Switch refreshSwitch = (Switch)view.findViewById(R.id.refreshSwitch);
        Switch batteryCheckSwitch = (Switch)view.findViewById(R.id.batteryCheckSwitch);

        //theme spinner
        Spinner themeSelection = (Spinner)view.findViewById(R.id.themeSpinner);
        final ArrayList<String> themesOptions = new ArrayList<String>();

        // There are two themes by default, and feature 6 adds two more, which makes positions 2
        // and 3 valid choices.
        themesOptions.add(getResources().getString(R.string.app_theme_0));
        themesOptions.add(getResources().getString(R.string.app_theme_1));
        //Premium themes
        if(FeaturesService.hasFeature(getActivity(), 6)) {
            themesOptions.add(getResources().getString(R.string.app_theme_2));
            themesOptions.add(getResources().getString(R.string.app_theme_3));
        }
        ArrayAdapter<String> themesAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_spinner, themesOptions);
        themeSelection.setAdapter(themesAdapter);
        // The stored theme number is used as the list position, so the theme order in this list
        // must match how the stored number is read elsewhere.
        themeSelection.setSelection(appTheme);
        themeSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The selection made by setSelection fires this listener with the stored position,
                // and comparing with appTheme makes that first call do nothing.
                if (position < 0 || position >= themesOptions.size() || position == appTheme) return;

                // commit() writes synchronously, so the restarted activity below reads the new
                // theme value.
                prefs.edit().putInt("appTheme", position).commit();

                // There is only a default branch, so every change of theme restarts BaseActivity
                // and the new theme is applied when it is created again.
                switch (position) {
                    default:
                        //refresh activity
                        getActivity().finish();
                        getActivity().startActivity(new Intent(getActivity(), BaseActivity.class));
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        //frequency spinner
        Spinner frequencySpinner = (Spinner) view.findViewById(R.id.frequencySpinner);
        // The order of the entries gives each stored value its meaning; for example, picking "2
        // hours" stores position 3, and position 3 is then passed to SetAlarm.
        final ArrayList<String> frequencyOptions = new ArrayList<String>() {
            {
                add(getActivity().getResources().getString(R.string.frequency_10_minutes));
                add(getActivity().getResources().getString(R.string.frequency_30_minutes));
                add(getActivity().getResources().getString(R.string.frequency_1_hour));
                add(getActivity().getResources().getString(R.string.frequency_2_hours));
                add(getActivity().getResources().getString(R.string.frequency_3_hours));
                add(getActivity().getResources().getString(R.string.frequency_5_hours));
                add(getActivity().getResources().getString(R.string.frequency_7_hours));
                add(getActivity().getResources().getString(R.string.frequency_10_hours));
                add(getActivity().getResources().getString(R.string.frequency_15_hours));
                add(getActivity().getResources().getString(R.string.frequency_1_day));
                add(getActivity().getResources().getString(R.string.frequency_3_days));
            }
        };
        ArrayAdapter<String> frequencyAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, frequencyOptions);
        frequencySpinner.setAdapter(frequencyAdapter);
        // The refreshFrequency int, from the preference or from the frequency_30_minutes integer
        // resource, selects the entry at that index.
        frequencySpinner.setSelection(refreshFrequency);
        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Like the theme spinner's guard, but against the stored value: the initial
                // selection does not reset the alarm, a return to the loaded value does.
                if (position < 0 || position >= frequencyOptions.size()
                        || position == prefs.getInt("refreshFrequency", refreshFrequency)) return;

                FlurryAgent.logEvent("Change settings frequency");
                prefs.edit().putInt("refreshFrequency", position).commit();
                // The old alarm is cancelled first; the new interval is scheduled only while
                // refresh is on. The stored position itself is passed to SetAlarm.
                AlarmBroadcastReceiver alarm = new AlarmBroadcastReceiver();
                // Cancelling before setting means at most one refresh alarm comes from this
                // screen, even if SetAlarm would otherwise add another one.
                alarm.CancelAlarm(getActivity());
                if (prefs.getInt("refreshStatus", 1) > 0) {
                    alarm.SetAlarm(getActivity(), position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        //notifications switch
        notificationsSwitch.setChecked(notificationsStatus > 0);
        // The checked state is set before the listener is attached, so loading the current value
        // does not log or write anything.
        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FlurryAgent.logEvent("Change settings notifications");
                prefs.edit().putInt("notificationsStatus", isChecked ? 1 : 0).commit();
            }
        });

        //battery check switch
        batteryCheckSwitch.setChecked(batteryCheck > 0);
        // 1 and 0 are written here, and setupGeneralTab treats any value above 0 as on when it
        // reads the setting back.
        batteryCheckSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FlurryAgent.logEvent("Change settings  batteryCheck");
                prefs.edit().putInt("batteryCheck", isChecked ? 1 : 0).commit();
            }
        });

        //refresh switch
        refreshSwitch.setChecked(refreshStatus > 0);
        // The order matters: the refresh flag is committed before the alarm is changed, and the
        // frequency spinner reads that flag to decide whether to schedule.
        refreshSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putInt("refreshStatus", isChecked ? 1 : 0).commit();

                FlurryAgent.logEvent("Change settings refresh");

                // Switching on reads the latest stored frequency, not the value captured at setup,
                // so a change made in the spinner in between is used.
                if (isChecked) {
                    int refreshFrequency = prefs.getInt("refreshFrequency", getActivity().getResources().getInteger(R.integer.frequency_30_minutes));
                    AlarmBroadcastReceiver alarm = new AlarmBroadcastReceiver();
                    alarm.CancelAlarm(getActivity());
                    alarm.SetAlarm(getActivity(), refreshFrequency);
                } else {
                    AlarmBroadcastReceiver alarm = new AlarmBroadcastReceiver();
                    alarm.CancelAlarm(getActivity());
                }
            }
        });

        //save button
        ActionButton settingsGeneralButton = (ActionButton)view.findViewById(R.id.settingsGeneralButton);
        // The button only shows a confirmation; each control has already written its own value
        // when it changed.
        if(settingsGeneralButton!=null) {
            settingsGeneralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.notification_settings_updated), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public void setupProTab() {
    }

    //in-app billing
    private void consume(String token, RequestListener<Object> onConsumed) {
        // whenReady delays the consume until the billing service is connected, and the result goes
        // to the given listener.
        checkout.whenReady(new Checkout.ListenerAdapter() {
            @Override
            public void onReady(BillingRequests requests) {
                requests.consume(token, onConsumed);
            }
        });
    }

    /**
     * The purchase is routed through the purchase flow created in onCreate, so its result reaches
     * PurchaseListener.
     */
    private void purchase(Sku sku) {
        checkout.whenReady(new Checkout.ListenerAdapter() {
            @Override
            public void onReady(BillingRequests requests) {
                // null is passed as the developer payload, so no extra data is attached to the
                // purchase.
                requests.purchase(sku, null, checkout.getPurchaseFlow());
            }
        });
    }

    /**
     * Runs each time the inventory loads, both the first load and the reloads after a purchase or
     * consume, and each time it builds a new adapter.
     */
    private class InventoryLoadedListener implements Inventory.Listener {
        @Override
        public void onLoaded(Inventory.Products products) {
            Log.i("InventoryLoadedListener", "onLoaded");

            // Only the "inapp" product type is read, so subscription items are not listed.
            Inventory.Product product = products.get("inapp");
            featureItemAdapter = new FeatureItemAdapter(getActivity(), product);

            TextView featuresEmptyText = (TextView) view.findViewById(R.id.featuresEmptyText);

            // When billing is not supported, the list is left without an adapter and the empty
            // text changes to the billing-not-supported message.
            if (product.supported) {
                featuresListView = (ListView) view.findViewById(R.id.featuresListView);
                // If the layout has no list view, the empty text is shown instead so that the tab
                // is not left blank.
                if (featuresListView != null && product != null) {
                    featuresListView.setAdapter(featureItemAdapter);
                    featuresListView.setEmptyView(featuresEmptyText);
                    featuresListView.setOnItemClickListener(new OnSkuClickListener());
                } else {
                    featuresEmptyText.setVisibility(View.VISIBLE);
                }
            } else {
                featuresEmptyText.setVisibility(View.VISIBLE);
                featuresEmptyText.setText(R.string.billing_not_supported);
            }
        }
    }

    /**
     * Each click is checked against the purchase token that the adapter holds for that item.
     */
    private class OnSkuClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FlurryAgent.logEvent("Buy click");
            Sku sku = featureItemAdapter.getItem(position);
            String token = featureItemAdapter.getPurchasedToken(sku);
            // A non-empty token means the item is already owned, so only a message is shown and no
            // second purchase is started.
            if (token != null && token.length() > 0) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.pro_upgrade_exists), Toast.LENGTH_LONG).show();
            } else {
                purchase(sku);
            }
        }
    }

    /**
     * ITEM_NOT_OWNED is handled like a successful consume, because in both cases the item is no
     * longer owned and the list needs reloading.
     */
    private class ConsumeListener extends BaseRequestListener<Object> {

        @Override
        public void onSuccess(Object result) {
            onConsumed();
        }

        private void onConsumed() {
            inventory.load().whenLoaded(new InventoryLoadedListener());
            Toast.makeText(getActivity(), getActivity().getString(R.string.pro_upgrade_consumed), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(int response, Exception e) {
            // Any other error goes to the base handler, which only logs it.
            if (response == org.solovyev.android.checkout.ResponseCodes.ITEM_NOT_OWNED) {
                onConsumed();
            } else {
                super.onError(response, e);
            }
        }
    }

    /**
     * Shared error handler: it logs an error only when the exception has a message and shows
     * nothing to the user.
     */
    private abstract class BaseRequestListener<R> implements RequestListener<R> {

        @Override
        public void onError(int response, Exception e) {
            final String message = e.getMessage();

            // An exception without a message is not logged and not reported to Flurry.
            if (message != null) {
                Log.e("BaseRequestListen Error", e.getMessage());
                FlurryAgent.onError("SettingsFragment", "BaseRequestListener", e);
            }
        }
    }

    /**
     * Receives the results of the purchase flow created in onCreate.
     */
    private class PurchaseListener extends BaseRequestListener<Purchase> {

        @Override
        public void onSuccess(Purchase purchase) {
            if(purchase != null) {
                String sku = purchase.sku;
                if(sku!=null && !sku.isEmpty()) {
                    FeaturesService.enableFeature(getActivity(), sku);
                }
            }
            // This runs even when purchase or its sku is missing, so the inventory is reloaded and
            // the success message appears in that case too.
            onPurchased();
        }

        private void onPurchased() {
            FlurryAgent.logEvent("Buy item purchased");
            inventory.load().whenLoaded(new InventoryLoadedListener());
            Toast.makeText(getActivity(), getActivity().getString(R.string.pro_upgrade_success), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(int response, Exception e) {
            // How each billing response code is handled: a user cancel is logged only, an item
            // that is already owned counts as purchased, and any other code shows an error.
            switch (response) {
                case org.solovyev.android.checkout.ResponseCodes.USER_CANCELED:
                    FlurryAgent.logEvent("Buy item cancelled by user");
                    break;
                // An already-owned item takes the same reload-and-toast path as a new purchase,
                // but FeaturesService.enableFeature is not called on this path.
                case org.solovyev.android.checkout.ResponseCodes.ITEM_ALREADY_OWNED:
                    FlurryAgent.logEvent("Buy item owned");
                    onPurchased();
                    break;
                // Unexpected codes are reported to Flurry here, and the base handler then logs and
                // reports the same exception again if it has a message.
                default:
                    FlurryAgent.onError("SettingsFragment", "PurchaseListener", e);
                    Toast.makeText(getActivity(), getActivity().getString(R.string.pro_upgrade_error), Toast.LENGTH_LONG).show();
                    super.onError(response, e);
                    break;
            }
        }
    }
}
