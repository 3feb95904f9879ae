/*
 * Checks that the app opens on the servers list with its empty-list message shown. It then clicks
 * the Keys, Settings and Servers menu items in turn and checks that each click puts the matching
 * fragment on screen.
 */
package com.fennovel.servermonitorlite;

import android.view.View;
import android.widget.TextView;

import com.fennovel.servermonitorcore.fragment.BaseFragment;
import com.fennovel.servermonitorcore.fragment.KeysFragment;
import com.fennovel.servermonitorcore.fragment.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

    @Test
    public void opensOnServersListAndMenuOpensEachScreen() {
        startApp();
        assertTrue(screen() instanceof BaseFragment);
        TextView empty = view(R.id.serversEmptyText);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No servers yet. Add one with the + button.", empty.getText().toString());

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(shadow.clickMenuItem(R.id.menuKeys));
        // idle() runs between each click and the screen() check, letting the switch that the click
        // starts finish first.
        idle();
        assertTrue(screen() instanceof KeysFragment);
        // The action bar subtitle also names the open screen.
        assertEquals("SSH keys", activity.getSupportActionBar().getSubtitle());

        assertTrue(shadow.clickMenuItem(R.id.menuSettings));
        idle();
        assertTrue(screen() instanceof SettingsFragment);

        assertTrue(shadow.clickMenuItem(R.id.menuServers));
        idle();
        assertTrue(screen() instanceof BaseFragment);
    }
}
