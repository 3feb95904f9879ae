package com.fennovel.servermonitorlite;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fennovel.servermonitorcore.database.DatabaseStatsHandler;
import com.fennovel.servermonitorcore.fragment.DetailsFragment;
import com.fennovel.servermonitorcore.model.AppModel;
import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorcore.model.StatModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChecksTest extends ServerTestCase {

    private List<StatModel> serverStats() {
        return new DatabaseStatsHandler(context).getServerStats(servers().get(0));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void refreshStoresAndShowsParsedValuesAndStat() {
        long serverId = storeServer("web");
        storeApp(serverId, "apache");
        startApp();
        openServer(0);

        click(R.id.refreshButton);

        ServerModel server = servers().get(0);
        assertEquals(ServerModel.STATUS_ACTIVE, server.getStatus());
        assertEquals("Debian 12", server.getOs());
        assertEquals("6.1.0-test", server.getOsVersion());
        assertEquals(3, server.getCountTasks());
        assertEquals("{\"days\":\"3\",\"hours\":\"4\",\"minutes\":\"05\"}", server.getUptime());
        assertEquals("{\"1\":\"0.15\",\"5\":\"0.10\",\"15\":\"0.05\"}", server.getLoadAverage());
        View details = screen().getView();
        assertEquals("Active", text(details, R.id.detailsItemStatus));
        assertEquals("3 days  4h 05m", text(details, R.id.detailsItemUptime));
        assertEquals("0.15", text(details, R.id.detailsItemLoadAverage1));
        assertEquals("Debian 12", text(details, R.id.detailsItemOs));
        assertEquals("3", text(details, R.id.detailsItemCountTasks));

        List<StatModel> stats = serverStats();
        assertEquals(1, stats.size());
        assertEquals(ServerModel.STATUS_ACTIVE, stats.get(0).getStatus());
        assertEquals(server.getLastRequest(), stats.get(0).getLastRequest());
        AppModel apache = apps().get(0);
        assertEquals(AppModel.STATUS_ACTIVE, apache.getStatus());
        assertEquals("1.5", apache.getCpu());
        assertEquals("2.5", apache.getMemory());
    }

    @Test
    public void oneDayUptimeIsParsed() throws Exception {
        storeServer("web");
        ssh.script("uptime", "echo ' 10:00:00 up 1 day,  2:07,  1 user,  load average: 0.50, 0.40, 0.30'");
        startApp();
        openServer(0);

        click(R.id.refreshButton);

        assertEquals("{\"days\":\"1\",\"hours\":\"2\",\"minutes\":\"07\"}", servers().get(0).getUptime());
        assertEquals("{\"1\":\"0.50\",\"5\":\"0.40\",\"15\":\"0.30\"}", servers().get(0).getLoadAverage());
        assertNull(serverStats().get(0).getMessage());
    }

    @Test
    public void wrongPasswordStoresAuthMessageAndClosesConnections() throws InterruptedException {
        storeServer("web", "wrong");
        startApp();
        openServer(0);

        click(R.id.refreshButton);

        assertEquals(ServerModel.STATUS_ERROR, servers().get(0).getStatus());
        String message = serverStats().get(0).getMessage();
        assertTrue(message, message.startsWith("Error 12."));
        assertTrue(message, message.endsWith("Authentication failed"));
        await(() -> ssh.openSessions() == 0);
    }

    @Test
    public void badServerNotifiesOnlyWhileNotificationsOnAndTapOpensIt() throws Exception {
        storeServer("first");
        long serverId = storeServer("web");
        startApp();
        openServer(1);
        ssh.close();

        prefs().edit().putInt("notificationsStatus", 0).commit();
        click(R.id.refreshButton);
        assertEquals(ServerModel.STATUS_ERROR, servers().get(1).getStatus());
        assertEquals(0, notifications().size());

        prefs().edit().putInt("notificationsStatus", 1).commit();
        click(R.id.refreshButton);
        assertTrue(notifications().size() > 0);
        Notification notification = notifications().get(0);
        assertEquals("Server web has a problem", notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(R.integer.notification_action_server + ":" + serverId, intent.getAction());
        activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        idle();
        assertTrue(screen() instanceof DetailsFragment);
        assertEquals("web", text(screen().getView(), R.id.detailsItemName));
    }

    @Test
    public void appInErrorNotifies() {
        long serverId = storeServer("web");
        storeApp(serverId, "nginx");
        startApp();
        openServer(0);

        click(R.id.refreshButton);

        assertEquals(AppModel.STATUS_ERROR, apps().get(0).getStatus());
        assertEquals(1, notifications().size());
        assertEquals("nginx on web has a problem",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
