package com.fennovel.servermonitorlite;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorcore.service.AppService;

import java.util.List;

/**
 * Widget listing the servers with their states; a tap opens the app
 */
public class ServerWidgetProvider extends AppWidgetProvider {

    /**
     * Status labels by server status code (0 to 6)
     */
    private static final int[] STATUS_NAMES = {
            R.string.server_item_status_new,
            R.string.server_item_status_active,
            R.string.server_item_status_error,
            R.string.server_item_status_refreshing,
            R.string.server_item_status_inactive,
            R.string.server_item_status_no_connection,
            R.string.server_item_status_no_internet
    };

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_servers);

        List<ServerModel> servers = new AppService().getServersList(context);
        if (servers != null && !servers.isEmpty()) {
            StringBuilder text = new StringBuilder();
            for (ServerModel server : servers) {
                text.append(server.getName()).append(": ")
                        .append(context.getString(STATUS_NAMES[server.getStatus()])).append('\n');
            }
            views.setTextViewText(R.id.widgetServers, text.toString().trim());
        }

        Intent intent = new Intent(context, BaseActivity.class);
        views.setOnClickPendingIntent(R.id.widgetServers, PendingIntent.getActivity(context, 0, intent, 0));

        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
