/*
 * Starts the app through the shared test base and prints a plain-text snapshot of its first
 * screen: the action bar title, the options menu titles, one line per server row, and the
 * empty-list message when it is visible.
 */
package com.fennovel.servermonitorlite;

import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * Launcher, not a test (run with mvn -q test -Dtest=StartApp): does the host's part, binding the
 * billing stand-in and starting BaseActivity, then prints what the first screen shows.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() {
        startApp();
        StringBuilder out = new StringBuilder();
        out.append(activity.getSupportActionBar().getTitle()).append('\n');
        // A fresh MenuBuilder gives onCreateOptionsMenu a menu to fill, so the titles it adds can
        // be read back in order.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        out.append("Menu:");
        for (int i = 0; i < menu.size(); i++) {
            out.append(' ').append(menu.getItem(i).getTitle());
        }
        out.append('\n');
        ListView servers = view(R.id.serversListView);
        for (int i = 0; i < servers.getAdapter().getCount(); i++) {
            // Passing null as the view to reuse makes the adapter build each row anew; its four
            // text fields print separated by two spaces.
            View row = servers.getAdapter().getView(i, null, servers);
            out.append(text(row, R.id.serverItemName)).append("  ").append(text(row, R.id.serverItemIp))
                    .append("  ").append(text(row, R.id.serverItemStatus)).append("  ")
                    .append(text(row, R.id.serverItemUpdated)).append('\n');
        }
        TextView empty = view(R.id.serversEmptyText);
        if (empty.getVisibility() == View.VISIBLE) {
            out.append(empty.getText()).append('\n');
        }
        System.out.print(out);
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
