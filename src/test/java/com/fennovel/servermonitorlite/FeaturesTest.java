/*
 * Drives the settings screen's features tab and the home-screen widget through Robolectric, with a
 * scripted SSH server running for every test. openFeatures opens the features tab and waits until
 * it has loaded, so each test starts from a settled tab. The "features" integer in preferences,
 * read by features(), is the state the purchase test checks stays at zero. The widget test turns
 * the widget provider on through FeaturesService, then follows a server status change from the
 * database into the widget text.
 */
package com.fennovel.servermonitorlite;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennovel.servermonitorcore.database.DatabaseServersHandler;
import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorcore.service.AppService;
import com.fennovel.servermonitorcore.service.FeaturesService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class FeaturesTest extends ServerTestCase {

    /**
     * Intent action the app binds to for billing; declaring it unbindable in the shadow
     * application makes that bind fail.
     */
    private static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private ListView openFeatures() throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.menuSettings);
        idle();
        ((TabHost) view(R.id.settingsTabAppHost)).setCurrentTab(1);
        final ListView list = view(R.id.featuresListView);
        // The list fills only after the billing answer arrives, so this waits for either outcome:
        // an adapter is set, or the empty text shows. Without the wait, the assertions would race
        // the load.
        await(() -> list.getAdapter() != null || view(R.id.featuresEmptyText).getVisibility() == View.VISIBLE);
        return list;
    }

    private int features() {
        // Defaults to 0 when nothing was stored, which these tests read as no feature bought.
        return prefs().getInt("features", 0);
    }

    @Test
    public void featuresTabListsUnpaidSkusAndPurchaseIsRefused() throws InterruptedException {
        startApp();
        ListView list = openFeatures();

        // Four items are offered, and row 2 is the pro feature; an empty status marks it unpaid.
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(FeaturesService.FEATURE_PRO_NAME, text(row, R.id.featureItemName));
        assertEquals("", text(row, R.id.featureItemStatus));
        assertEquals(0, features());

        // The purchase is refused here. The app answers with a toast and must leave the stored
        // features unchanged.
        list.performItemClick(row, 2, 0);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The purchase did not go through", ShadowToast.getTextOfLatestToast());
        assertEquals(0, features());
    }

    @Test
    public void withoutBillingFeaturesTabSaysNotSupported() throws InterruptedException {
        // Declared before startApp so that the bind made at launch already fails.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BILLING_ACTION);
        startApp();
        ListView list = openFeatures();

        TextView empty = view(R.id.featuresEmptyText);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Billing is not supported on this device", empty.getText().toString());
        // With billing missing, no adapter is set at all, rather than an empty one.
        assertEquals(null, list.getAdapter());
    }

    @Test
    public void widgetShowsServersAndFollowsChecks() throws InterruptedException {
        storeServer("web");
        storeServer("db");
        PackageManager packageManager = context.getPackageManager();
        ComponentName provider = new ComponentName(context, ServerWidgetProvider.class);
        startApp();
        // The widget provider stays off until the widget feature is enabled.
        assertFalse(packageManager.getComponentEnabledSetting(provider) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        // Enables the feature directly, skipping the purchase flow, and that alone switches the
        // provider component on.
        FeaturesService.enableFeature(context, FeaturesService.FEATURE_WIDGET_NAME);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(provider));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = widgets.createWidget(ServerWidgetProvider.class, R.layout.widget_servers);
        View widget = widgets.getViewFor(widgetId);
        // Stored servers that have not yet been checked read New, one per line in stored order.
        assertEquals("web: New\ndb: New", text(widget, R.id.widgetServers));

        ServerModel db = servers().get(1);
        db.setStatus(ServerModel.STATUS_INACTIVE);
        new DatabaseServersHandler(context).updateServer(db);
        // Refreshing pushes the new statuses to the widget: web is checked against the SSH server
        // and reads Active, while db, set inactive, reads Disabled.
        new AppService().refreshActiveServers(context);
        idle();
        assertEquals("web: Active\ndb: Disabled", text(widgets.getViewFor(widgetId), R.id.widgetServers));

        // Tapping the server text in the widget starts the main activity.
        widgets.getViewFor(widgetId).findViewById(R.id.widgetServers).performClick();
        assertEquals(BaseActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
