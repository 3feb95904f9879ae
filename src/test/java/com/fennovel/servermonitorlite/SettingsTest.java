/*
 * Tests the general settings tab and the background refresh it controls. Settings are integer
 * preferences: appTheme, refreshFrequency as a spinner position, and 0 or 1 flags for
 * notifications, refresh and the battery check. Each change is stored at once, and changes to
 * frequency or refresh also reschedule the repeating alarm, read here through the shadow
 * AlarmManager. The last tests follow that alarm: launch starts ReloadService, which schedules it,
 * firing it checks the active servers over SSH, and battery broadcasts turn refresh off and on
 * again.
 */
package com.fennovel.servermonitorlite;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.Spinner;
import android.widget.Switch;

import com.fennovel.servermonitorcore.AlarmBroadcastReceiver;
import com.fennovel.servermonitorcore.ReloadService;
import com.fennovel.servermonitorcore.database.DatabaseServersHandler;
import com.fennovel.servermonitorcore.database.DatabaseStatsHandler;
import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorcore.service.FeaturesService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends ServerTestCase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private void openSettings() {
        startApp();
        shadowOf(activity).clickMenuItem(R.id.menuSettings);
        idle();
    }

    private void select(int spinnerId, int position) {
        ((Spinner) view(spinnerId)).setSelection(position);
        idle();
    }

    @Test
    public void generalTabShowsStoredValues() {
        // Frequency position 3 reads "2 hours", and each switch is a 0 or 1 integer.
        prefs().edit().putInt("appTheme", 1).putInt("refreshFrequency", 3).putInt("notificationsStatus", 0)
                .putInt("refreshStatus", 1).putInt("batteryCheck", 0).commit();
        openSettings();

        assertEquals(1, ((Spinner) view(R.id.themeSpinner)).getSelectedItemPosition());
        // Two themes are offered without the pro feature; with it enabled there are four.
        assertEquals(2, ((Spinner) view(R.id.themeSpinner)).getCount());
        assertEquals("2 hours", ((Spinner) view(R.id.frequencySpinner)).getSelectedItem());
        assertFalse(((Switch) view(R.id.notificationsSwitch)).isChecked());
        assertTrue(((Switch) view(R.id.refreshSwitch)).isChecked());
        assertFalse(((Switch) view(R.id.batteryCheckSwitch)).isChecked());
    }

    @Test
    public void newThemeRestartsActivityInIt() {
        FeaturesService.enableFeature(context, FeaturesService.FEATURE_PRO_NAME);
        openSettings();
        assertEquals(4, ((Spinner) view(R.id.themeSpinner)).getCount());

        // Choosing a theme stores it, then finishes the activity and starts it again so the new
        // theme applies from creation.
        select(R.id.themeSpinner, 3);

        assertEquals(3, prefs().getInt("appTheme", 0));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // Builds the restart intent into a new activity; theme 3 resolves customColorPrimary to
        // the red palette.
        BaseActivity restarted = Robolectric.buildActivity(BaseActivity.class, restart).setup().get();
        TypedValue color = new TypedValue();
        restarted.getTheme().resolveAttribute(R.attr.customColorPrimary, color, true);
        assertEquals(R.color.red_primary, color.resourceId);
    }

    @Test
    public void frequencyAndRefreshSwitchRescheduleAlarm() {
        openSettings();

        select(R.id.frequencySpinner, 0);
        assertEquals(0, prefs().getInt("refreshFrequency", 1));
        // Changing the frequency replaces the alarm instead of adding a second one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Position 0 repeats every 10 minutes (600000 ms); position 1 repeats every 30 minutes.
        assertEquals(10 * 60 * 1000L, alarms().peekNextScheduledAlarm().interval);
        select(R.id.frequencySpinner, 1);
        assertEquals(1, prefs().getInt("refreshFrequency", 0));
        assertEquals(30 * 60 * 1000L, alarms().peekNextScheduledAlarm().interval);

        view(R.id.refreshSwitch).performClick();
        assertEquals(0, prefs().getInt("refreshStatus", 1));
        // Turning refresh off cancels the alarm.
        assertNull(alarms().peekNextScheduledAlarm());

        // With refresh off, the new frequency is stored but nothing is scheduled. Turning refresh
        // back on schedules position 10, which is three days (259200000 ms).
        select(R.id.frequencySpinner, 10);
        assertNull(alarms().peekNextScheduledAlarm());
        view(R.id.refreshSwitch).performClick();
        assertEquals(1, prefs().getInt("refreshStatus", 0));
        assertEquals(3 * 24 * 60 * 60 * 1000L, alarms().peekNextScheduledAlarm().interval);
    }

    @Test
    public void switchesAreStoredAndSaveConfirms() {
        openSettings();
        view(R.id.notificationsSwitch).performClick();
        view(R.id.batteryCheckSwitch).performClick();
        assertEquals(0, prefs().getInt("notificationsStatus", 1));
        assertEquals(0, prefs().getInt("batteryCheck", 1));

        // The switches were stored when clicked; the save button shows the confirmation.
        click(R.id.settingsGeneralButton);
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchSchedulesAlarmThatChecksActiveServers() {
        storeServer("web");
        storeServer("off");
        ServerModel disabled = servers().get(1);
        disabled.setStatus(ServerModel.STATUS_INACTIVE);
        new DatabaseServersHandler(context).updateServer(disabled);
        startApp();

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Intents without a component, such as the billing bind that carries only an action, are
        // skipped until the explicit ReloadService intent.
        while (service.getComponent() == null) { // the billing binding comes first
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(ReloadService.class.getName(), service.getComponent().getClassName());
        // Running the service by hand performs the scheduling; with no stored frequency, position
        // 1 gives 30 minutes.
        Robolectric.buildService(ReloadService.class, service).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(30 * 60 * 1000L, alarm.interval);

        // Firing the alarm checks only the active servers: web logs in, gets its OS and one stat,
        // while the inactive server stays inactive.
        alarms().fireAlarm(alarm);
        idle();

        assertEquals(ServerModel.STATUS_ACTIVE, servers().get(0).getStatus());
        assertEquals("Debian 12", servers().get(0).getOs());
        assertEquals(1, new DatabaseStatsHandler(context).getServerStats(servers().get(0)).size());
        assertEquals(ServerModel.STATUS_INACTIVE, servers().get(1).getStatus());
    }

    @Test
    public void lowBatteryStopsRefreshingAndPowerRestoresIt() {
        // Schedules the alarm at frequency position 1 directly, without starting the activity.
        new AlarmBroadcastReceiver().SetAlarm(context, 1);
        // Low battery turns refresh off and cancels the alarm; connecting power turns it back on
        // and reschedules it.
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        assertEquals(0, prefs().getInt("refreshStatus", 1));
        assertNull(alarms().peekNextScheduledAlarm());

        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertEquals(1, prefs().getInt("refreshStatus", 0));
        assertEquals(30 * 60 * 1000L, alarms().peekNextScheduledAlarm().interval);

        // With the battery check off, neither broadcast changes refreshStatus: it stays 1 after
        // low battery and stays 0 after power connects.
        prefs().edit().putInt("batteryCheck", 0).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        assertEquals(1, prefs().getInt("refreshStatus", 0));
        prefs().edit().putInt("refreshStatus", 0).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertEquals(0, prefs().getInt("refreshStatus", 1));
    }
}
