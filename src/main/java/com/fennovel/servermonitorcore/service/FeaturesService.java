package com.fennovel.servermonitorcore.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.fennovel.servermonitorlite.BaseActivity;
import com.fennovel.servermonitorlite.ServerWidgetProvider;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Inventory;

public class FeaturesService {

    public static final String FEATURE_WIDGET_NAME = "widget";
    public static final int FEATURE_WIDGET = 2;


    public static final String FEATURE_CUSTOM_APPS_NAME = "custom_apps";
    public static final int FEATURE_CUSTOM_APPS = 4;

    public static final String FEATURE_PRO_NAME = "pro_version";
    public static final int FEATURE_PRO = 6;

    public static final String FEATURE_COFFEE_NAME = "coffee";
    public static final int FEATURE_COFFEE = 6;



    public static void enableFeature(Context context, int feature) {
        SharedPreferences sp = context.getSharedPreferences("com.fennovel.ServerMonitor", 0);
        int currentFeatures = sp.getInt("features", 0);
        if ((currentFeatures & feature) == 0) {
            currentFeatures = currentFeatures + feature;
            sp.edit().putInt("features", currentFeatures).commit();
        }
    }

    public static void enableFeature(Context context, String featureName) {
        //Check if feature is changed and Enable it
        if (featureName != null && featureName.length() > 0) {
            int newFeature = 0;
            switch (featureName) {
                case FeaturesService.FEATURE_WIDGET_NAME:
                    newFeature = FeaturesService.FEATURE_WIDGET;
                    break;
                case FeaturesService.FEATURE_CUSTOM_APPS_NAME:
                    newFeature = FeaturesService.FEATURE_CUSTOM_APPS;
                    break;
                case FeaturesService.FEATURE_PRO_NAME:
                    newFeature = FeaturesService.FEATURE_PRO;
                    break;
                case FeaturesService.FEATURE_COFFEE_NAME:
                    newFeature = FeaturesService.FEATURE_COFFEE;
                    break;
            }

            boolean newFeatureEnebled = false;
            if (newFeature > 0) {
                SharedPreferences sp = context.getSharedPreferences("com.fennovel.ServerMonitor", 0);
                int currentFeatures = sp.getInt("features", 0);
                if ((currentFeatures & newFeature) == 0) {
                    currentFeatures = currentFeatures + newFeature;
                    newFeatureEnebled = true;
                    sp.edit().putInt("features", currentFeatures).commit();
                } else if (newFeature > currentFeatures) {
                    sp.edit().putInt("features", newFeature).commit();
                    newFeatureEnebled = true;
                }
            }


            if (newFeatureEnebled) {
                int enableTheOfferedWidget = -1;
                switch (featureName) {
                    case FeaturesService.FEATURE_WIDGET_NAME:
                        enableTheOfferedWidget = 0;
                        break;
                    case FeaturesService.FEATURE_PRO_NAME:
                        enableTheOfferedWidget = 2;
                        break;
                    case FeaturesService.FEATURE_COFFEE_NAME:
                        enableTheOfferedWidget = 1;
                        break;

                }

                switch (enableTheOfferedWidget) {
                    case 0:
                    case 2:
                    case 1:
                        PackageManager pkgManager = context.getApplicationContext().getPackageManager();
                        if (pkgManager != null) {
                            ComponentName providerComponentName = new ComponentName(context.getApplicationContext(), ServerWidgetProvider.class);
                            pkgManager.setComponentEnabledSetting(providerComponentName,
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                            Log.d("!@checkProFeatures", "-> Changed My Custom Widget' to ENABLED!");
                        }
                        break;
                }
            }
        }
    }

    public static void disableFeature(Context context, int feature) {
        SharedPreferences sp = context.getSharedPreferences("com.fennovel.ServerMonitor", 0);
        int currentFeatures = sp.getInt("features", 0);
        if ((currentFeatures & feature) != 0) {
            currentFeatures = currentFeatures - feature;
            if (currentFeatures < 0) {
                currentFeatures = 0;
            }
            sp.edit().putInt("features", currentFeatures).commit();
        }
    }

    public static boolean hasFeature(Context context, int feature) {
        boolean hasFeature = false;
        SharedPreferences sp = context.getSharedPreferences("com.fennovel.ServerMonitor", 0);
        int currentFeatures = sp.getInt("features", 0);
        if ((currentFeatures & feature) != 0) {
            hasFeature = true;
        }
        return hasFeature;
    }


    public static void checkEnabledFeatures(BaseActivity checkoutActivity) {
        final ActivityCheckout checkout = checkoutActivity.getCheckout();

        if (checkout != null) {
            final Inventory inventory = checkout.loadInventory();

            if (inventory != null) {
                inventory.whenLoaded(new InventoryLoadedListener(checkoutActivity));
            }
        }
    }

}
