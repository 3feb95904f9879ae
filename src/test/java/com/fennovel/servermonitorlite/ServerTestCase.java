/*
 * Base class for tests that check a live server. Before each test a fresh scripted SSH server
 * starts with the fake Linux commands, and after each test it stops. Helpers store servers and
 * apps straight into the database pointed at that server, open a server's details screen, and read
 * servers and apps back through AppService.
 */
package com.fennovel.servermonitorlite;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.servermonitorcore.database.DatabaseAppsHandler;
import com.fennovel.servermonitorcore.database.DatabaseServersHandler;
import com.fennovel.servermonitorcore.fragment.DetailsFragment;
import com.fennovel.servermonitorcore.model.AppModel;
import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorcore.service.AppService;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * The app with a scripted SSH server on 127.0.0.1 to check
 */
public abstract class ServerTestCase extends AppTestCase {

    protected ScriptedSshServer ssh;

    @Before
    public void setUpSsh() throws IOException {
        ssh = new ScriptedSshServer();
        ssh.scriptLinuxServer();
    }

    @After
    public void tearDownSsh() throws IOException {
        ssh.close();
    }

    protected long storeServer(String name, String password) {
        ServerModel server = new ServerModel(name, "127.0.0.1", ssh.getPort(), ScriptedSshServer.USER, password);
        return new DatabaseServersHandler(context).addServer(server);
    }

    protected long storeServer(String name) {
        return storeServer(name, ScriptedSshServer.PASSWORD);
    }

    protected long storeApp(long serverId, String command) {
        // The command doubles as the app's name.
        return new DatabaseAppsHandler(context).addApp(new AppModel(command, command, serverId));
    }

    protected void openServer(int position) {
        ListView list = view(R.id.serversListView);
        // A null view is enough to fire the item listener; the assertion confirms that the details
        // screen opened.
        list.performItemClick(null, position, 0);
        idle();
        assertTrue(screen() instanceof DetailsFragment);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected List<ServerModel> servers() {
        return new AppService().getServersList(context);
    }

    protected List<AppModel> apps() {
        // Lists only the apps of the first stored server.
        return new AppService().getAppsList(activity, servers().get(0));
    }
}
