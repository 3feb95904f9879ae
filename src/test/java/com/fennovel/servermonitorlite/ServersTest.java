/*
 * Tests the server list, the add and edit form, the details screen and its actions, with each
 * saved server checked against the scripted SSH server. The same button id opens the form from the
 * list and saves it inside the form, so addServer clicks it once to open the form and fillForm
 * clicks it again to save. The other tests seed the database first and then start the app. One of
 * them writes a version 1 schema by hand so the app upgrades it when it opens.
 */
package com.fennovel.servermonitorlite;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.servermonitorcore.database.DatabaseHandler;
import com.fennovel.servermonitorcore.database.DatabaseServersHandler;
import com.fennovel.servermonitorcore.database.DatabaseStatsHandler;
import com.fennovel.servermonitorcore.fragment.BaseFragment;
import com.fennovel.servermonitorcore.fragment.DetailsFragment;
import com.fennovel.servermonitorcore.fragment.FormFragment;
import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorcore.model.StatModel;
import com.fennovel.servermonitorcore.service.AppService;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ServersTest extends ServerTestCase {

    private void fillForm(String name, String password) {
        type(R.id.formServerName, name);
        type(R.id.formServerAddress, "127.0.0.1");
        type(R.id.formServerPort, String.valueOf(ssh.getPort()));
        type(R.id.formServerUser, ScriptedSshServer.USER);
        type(R.id.formServerPassword, password);
        // Inside the form this button saves; on the list the same id opened the form.
        click(R.id.addServerButton);
    }

    private void addServer(String name) {
        click(R.id.addServerButton);
        assertTrue(screen() instanceof FormFragment);
        fillForm(name, ScriptedSshServer.PASSWORD);
    }

    @Test
    public void addedServersShowInListWithDefaultApps() {
        startApp();
        addServer("web");
        addServer("db");

        assertTrue(screen() instanceof BaseFragment);
        ListView list = view(R.id.serversListView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("db", text(row, R.id.serverItemName));
        assertEquals("127.0.0.1", text(row, R.id.serverItemIp));
        // Active shows that saving also ran a successful check against the scripted server.
        assertEquals("Active", text(row, R.id.serverItemStatus));
        // Counts the apps of the first server only: each new server gets a default set of six
        // apps.
        assertEquals(6, apps().size());
    }

    @Test
    public void formRulesStoreNothing() {
        startApp();
        click(R.id.addServerButton);
        fillForm("", ScriptedSshServer.PASSWORD);
        assertEquals("Name must not be empty", ((MaterialEditText) view(R.id.formServerName)).getError().toString());

        fillForm("web", "");
        // The empty password shows as helper text, not as an error, and the form stays open
        // without saving.
        assertEquals("Password must not be empty",
                ((MaterialEditText) view(R.id.formServerPassword)).getHelperText());
        assertTrue(screen() instanceof FormFragment);
        assertEquals(0, servers().size());
    }

    @Test
    public void editKeepsIdAndShowsNewValues() {
        storeServer("web");
        storeServer("db");
        startApp();
        openServer(1);
        // Edit opens the form filled from the stored server.
        click(R.id.editButton);
        assertEquals("db", ((TextView) view(R.id.formServerName)).getText().toString());

        type(R.id.formServerName, "db2");
        click(R.id.addServerButton);

        assertTrue(screen() instanceof DetailsFragment);
        assertEquals("db2", text(screen().getView(), R.id.detailsItemName));
        List<ServerModel> servers = servers();
        assertEquals("web", servers.get(0).getName());
        assertEquals("db2", servers.get(1).getName());
        // The edit updates the row in place, so id 2 stays the same and no new row is made.
        assertEquals(2, servers.get(1).getID());
        assertEquals(ServerModel.STATUS_ACTIVE, servers.get(1).getStatus());
    }

    @Test
    public void detailsRestoredFromSavedStateEditTheSameServer() {
        storeServer("web");
        startApp();
        openServer(0);
        Bundle state = new Bundle();
        // Pausing, saving state and passing the bundle through a Parcel acts like a process
        // restart: anything kept only in memory is lost and must come back from the bundle.
        controller.pause().saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        activity = Robolectric.buildActivity(BaseActivity.class)
                .setup(parcel.readBundle(getClass().getClassLoader())).get();
        idle();

        click(R.id.editButton);
        assertTrue(screen() instanceof FormFragment);
        type(R.id.formServerName, "web2");
        click(R.id.addServerButton);

        // A single server after saving shows that the restored details kept the stored id, so the
        // edit updated that server instead of adding one.
        assertEquals(1, servers().size());
        assertEquals("web2", servers().get(0).getName());
    }

    @Test
    public void upgradeFromVersion1KeepsServerAndAppIds() {
        // A handler whose migration does nothing opens the database without upgrading it, so the
        // raw inserts below can use the version 1 columns.
        SQLiteDatabase db = new DatabaseHandler(context) {
            @Override
            protected void migrateDb(SQLiteDatabase db, int oldVersion) {
                // leaves the version 1 tables
            }
        }.getWritableDatabase();
        String server = "INSERT INTO servers(id, name, ip, port) VALUES (?, ?, ?, ?)";
        db.execSQL(server, new Object[]{1, "web", "127.0.0.1", 22});
        // Ids 1 and 3 leave a gap, so renumbering during the upgrade would change a value the test
        // checks.
        db.execSQL(server, new Object[]{3, "db", "127.0.0.1", 22});
        db.execSQL("INSERT INTO apps(id, server_id, name, command) VALUES (?, ?, ?, ?)", new Object[]{5, 3, "mysql", "mysql"});
        // Setting version 1 before closing makes the app's next open migrate from version 1.
        db.setVersion(1);
        db.close();
        startApp();

        assertEquals(2, ((ListView) view(R.id.serversListView)).getAdapter().getCount());
        ServerModel upgraded = servers().get(1);
        assertEquals(3, upgraded.getID());
        // The app of server 3 keeps id 5, so the link between the two tables survives the upgrade.
        assertEquals(5, new AppService().getAppsList(activity, upgraded).get(0).getID());
    }

    @Test
    public void detailsShowStoredValues() {
        // Uses id 1, the row that storeServer creates next, so updateServer overwrites that row
        // with these values.
        ServerModel server = new ServerModel(1, "web", "10.1.1.1", 22, "root", "pw");
        storeServer("web");
        server.setStatus(ServerModel.STATUS_ERROR);
        // Uptime and load average are stored as JSON text. The details screen formats uptime from
        // days, hours and minutes, so 3, 4 and 05 become "3 days  4h 05m".
        server.setUptime("{\"days\":\"3\",\"hours\":\"4\",\"minutes\":\"05\"}");
        server.setLoadAverage("{\"1\":\"0.15\",\"5\":\"0.10\",\"15\":\"0.05\"}");
        server.setOs("Debian 12");
        server.setOsVersion("6.1.0");
        server.setCountTasks(42);
        server.setLastRequest("01.12.2026 10:00:00");
        new DatabaseServersHandler(context).updateServer(server);
        startApp();
        openServer(0);

        View details = screen().getView();
        assertEquals("Error", text(details, R.id.detailsItemStatus));
        assertEquals("10.1.1.1", text(details, R.id.detailsItemIp));
        assertEquals("01.12.2026 10:00:00", text(details, R.id.detailsItemUpdated));
        assertEquals("3 days  4h 05m", text(details, R.id.detailsItemUptime));
        assertEquals("0.15", text(details, R.id.detailsItemLoadAverage1));
        assertEquals("0.10", text(details, R.id.detailsItemLoadAverage2));
        assertEquals("0.05", text(details, R.id.detailsItemLoadAverage3));
        assertEquals("Debian 12", text(details, R.id.detailsItemOs));
        assertEquals("6.1.0", text(details, R.id.detailsItemOsVersion));
        assertEquals("42", text(details, R.id.detailsItemCountTasks));
    }

    @Test
    public void deleteRemovesServerAndStats() {
        long id = storeServer("web");
        StatModel stat = new StatModel();
        stat.setRelatedId(id);
        stat.setRelatedType("server");
        // A stat tied to the server, so the delete can be seen to remove its stats too.
        new DatabaseStatsHandler(context).addStat(stat);
        startApp();
        openServer(0);

        click(R.id.deleteServerButton);

        assertTrue(screen() instanceof BaseFragment);
        assertEquals(0, servers().size());
        // A bare model with only the deleted id set is enough for the stats lookup.
        ServerModel deleted = new ServerModel();
        deleted.setID(id);
        assertEquals(0, new DatabaseStatsHandler(context).getServerStats(deleted).size());
    }

    @Test
    public void disableAndEnableSwitchStatus() {
        storeServer("web");
        startApp();
        openServer(0);

        // Disabling stores the inactive status, shows Disabled and swaps in the enable button.
        click(R.id.disableServerButton);
        assertEquals(ServerModel.STATUS_INACTIVE, servers().get(0).getStatus());
        assertEquals("Disabled", text(screen().getView(), R.id.detailsItemStatus));
        assertEquals(View.VISIBLE, view(R.id.enableServerButton).getVisibility());

        click(R.id.enableServerButton);
        assertEquals(ServerModel.STATUS_ACTIVE, servers().get(0).getStatus());
        assertEquals(View.VISIBLE, view(R.id.disableServerButton).getVisibility());
    }

    @Test
    public void statsDialogListsChecksAndShowsMessage() {
        long id = storeServer("web");
        DatabaseStatsHandler stats = new DatabaseStatsHandler(context);
        // Two stats with the same status and time, one without a message and one with.
        for (String message : new String[]{null, "Error 12. Authentication failed"}) {
            StatModel stat = new StatModel();
            stat.setRelatedId(id);
            stat.setRelatedType("server");
            stat.setStatus(ServerModel.STATUS_ACTIVE);
            stat.setLastRequest("01.12.2026 10:00:00");
            stat.setMessage(message);
            stats.addStat(stat);
        }
        startApp();
        openServer(0);

        click(R.id.statsButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.statsListView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The message stays hidden until the row is clicked, which shows it in the same row view.
        assertEquals(View.GONE, row.findViewById(R.id.statItemMessage).getVisibility());
        list.performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.statItemMessage).getVisibility());
        assertEquals("Error 12. Authentication failed", text(row, R.id.statItemMessage));
    }
}
