package com.fennovel.servermonitorlite;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.servermonitorcore.model.AppModel;
import com.fennovel.servermonitorcore.service.FeaturesService;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppsTest extends ServerTestCase {

    private Dialog dialog;

    /**
     * Server "web" with the app checked once, its details open on the apps tab
     */
    private void openServerWithApp(String command) {
        storeApp(storeServer("web"), command);
        startApp();
        openServer(0);
        click(R.id.refreshButton);
    }

    private void openApp(int position) {
        GridView grid = view(R.id.appsGridView);
        grid.performItemClick(null, position, 0);
        dialog = ShadowDialog.getLatestDialog();
    }

    private void clickInDialog(int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private void addApp(String name, String command) {
        click(R.id.addAppButton);
        dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.formAppName)).setText(name);
        ((TextView) dialog.findViewById(R.id.formAppCommand)).setText(command);
        clickInDialog(R.id.saveAppButton);
    }

    @Test
    public void dialogShowsInfoAndStatsAndDisablesEnablesDeletes() {
        openServerWithApp("apache");
        openApp(0);
        assertEquals("1.5%", text(dialog.getWindow().getDecorView(), R.id.appItemCpu));
        assertEquals("2.5%", text(dialog.getWindow().getDecorView(), R.id.appItemMemory));
        assertEquals("0:07", text(dialog.getWindow().getDecorView(), R.id.appItemUptime));
        ListView stats = (ListView) dialog.findViewById(R.id.statsAppListView);
        assertEquals(1, stats.getAdapter().getCount());

        clickInDialog(R.id.disableAppButton);
        assertEquals(AppModel.STATUS_INACTIVE, apps().get(0).getStatus());
        assertTrue(!dialog.isShowing());

        openApp(0);
        assertEquals(View.GONE, dialog.findViewById(R.id.disableAppButton).getVisibility());
        clickInDialog(R.id.enableAppButton);
        assertEquals(AppModel.STATUS_ACTIVE, apps().get(0).getStatus());

        openApp(0);
        clickInDialog(R.id.deleteAppButton);
        assertEquals(0, apps().size());
    }

    @Test
    public void addingAppsNeedsCustomAppsFeature() {
        openServerWithApp("apache");
        assertEquals(View.GONE, view(R.id.addAppButton).getVisibility());

        FeaturesService.enableFeature(context, FeaturesService.FEATURE_CUSTOM_APPS_NAME);
        shadowOf(activity).clickMenuItem(R.id.menuServers);
        idle();
        openServer(0);
        addApp("Web", "");
        assertEquals("Command must not be empty",
                ((MaterialEditText) dialog.findViewById(R.id.formAppCommand)).getError().toString());
        assertEquals(1, apps().size());

        addApp("Web", "apache");
        AppModel added = apps().get(1);
        assertEquals("Web", added.getName());
        assertEquals("apache2", added.getCommand());
        assertEquals(1, added.getHasLinuxService());
        assertEquals(AppModel.STATUS_ACTIVE, added.getStatus());
    }

    @Test
    public void startStopRestartRunServiceCommands() throws Exception {
        storeServer("web");
        FeaturesService.enableFeature(context, FeaturesService.FEATURE_CUSTOM_APPS_NAME);
        startApp();
        openServer(0);
        addApp("Web", "apache");

        openApp(0);
        assertEquals(View.GONE, dialog.findViewById(R.id.startAppButton).getVisibility());
        clickInDialog(R.id.stopAppButton);
        assertEquals(AppModel.STATUS_STOPPED, apps().get(0).getStatus());

        openApp(0);
        assertEquals(View.GONE, dialog.findViewById(R.id.stopAppButton).getVisibility());
        clickInDialog(R.id.startAppButton);
        assertEquals(AppModel.STATUS_ACTIVE, apps().get(0).getStatus());

        openApp(0);
        clickInDialog(R.id.stopAppButton);
        openApp(0);
        clickInDialog(R.id.restartAppButton);
        assertEquals(AppModel.STATUS_ACTIVE, apps().get(0).getStatus());

        openApp(0);
        clickInDialog(R.id.stopAppButton);
        ssh.script("service", "[ \"$2\" = status ] && echo \"$1 is not running\" || echo \"$1: unrecognized service\"");
        openApp(0);
        clickInDialog(R.id.startAppButton);
        assertEquals(AppModel.STATUS_ERROR, apps().get(0).getStatus());
    }
}
