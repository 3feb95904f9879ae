/*
 * Posts Android notifications about servers and applications in error through one shared instance.
 * getInstance creates the instance on its first call and afterwards only replaces the stored
 * Context, so the latest caller's Context is used for resources, preferences and intents. The two
 * error helpers fill a localized message template and build an action string, then pass both to
 * createInfoNotification. That method checks the notifications preference, posts the notification
 * under a running id and keeps it in a map.
 */
package com.fennovel.servermonitorcore.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.fennovel.servermonitorcore.model.AppModel;
import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorlite.R;

import java.util.HashMap;

public class NotificationUtils {
	private static final String TAG = NotificationUtils.class.getSimpleName();
	
	private NotificationManager manager;
	private HashMap<Integer, Notification> notifications;
	
	// Instancia
	private static NotificationUtils instance;

	/**
	 * Id for the next posted notification. It grows by one per post, so earlier notifications are
	 * not replaced.
	 */
	private int lastId = 0;

	/**
	 * Static, so every call uses the Context handed to the most recent getInstance call.
	 */
	private static Context context;
	
	
	/**
	 * Konstruktor
	 * @param _Context
	 */
	private NotificationUtils(Context _Context) {
		context = _Context;
		
		manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = new HashMap<Integer, Notification>();
	}
	
	/**
	 * Instancovanie notifikacnoho managera so spravny kontextom
	 * @param _Context
	 */
	public static NotificationUtils getInstance(Context _Context) {
		if (instance == null) {
			instance = new NotificationUtils(_Context);
		} else {
			instance.context  = _Context;
		}
		
		return instance;
	}

	/**
	 * Creates an info notification, if notifications are enabled
	 * 
	 * @param msg
	 * @return id for the next notification
	 */
	public int createInfoNotification(String msg, String action) {

		// A stored value of 0 or below turns notifications off; when the key is absent, the
		// default of 1 keeps them on.
		int notificationsStatus = context.getSharedPreferences("com.fennovel.ServerMonitor", Context.MODE_PRIVATE).getInt("notificationsStatus", 1);
		
		if (notificationsStatus > 0) {
			String appName = context.getResources().getString(R.string.app_name);
	
			Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// The action carries the target, for example "<resource id>:42" for server 42, so the
			// launched activity can tell what the notification refers to.
			notificationIntent.setAction(action.toUpperCase());
			
			NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_action_warning)
					.setAutoCancel(true)
					.setTicker(msg)
	                .setContentText(msg)
	                .setContentIntent(PendingIntent.getActivity(context, -1, notificationIntent, PendingIntent.FLAG_ONE_SHOT))
	                .setWhen(System.currentTimeMillis())
	                .setContentTitle(appName)
	                .setDefaults(Notification.DEFAULT_ALL);

			Notification notification = nb.build();
	        
			manager.notify(lastId, notification);
	        
	        notifications.put(lastId, notification);
	        
	        lastId++;
	    }

		// When notifications are off, nothing is posted and the unchanged id is returned.
		return lastId;
	}

	/**
	 * Create notification for server errors
	 * 
	 * @param serverModel
	 * @return notificationId
	 */
	public int createServerErrorNotification(ServerModel serverModel) {
		String msg = context.getResources().getString(R.string.server_error_notification);
		
		// Replaces the :server_name placeholder in the template with the server's name.
		msg = msg.replace(":server_name", serverModel.getName());
		
		int action = R.integer.notification_action_server;

		return createInfoNotification(msg, String.valueOf(action) + ":" + String.valueOf(serverModel.getID()));
	}
	
	/**
	 * Creates notification for app errors
	 * 
	 * @param appModel
	 * @param serverModel
	 */
	public int createAppErrorNotification(AppModel appModel, ServerModel serverModel) {
		String msg = context.getResources().getString(R.string.app_error_notification);
		
		// Both placeholders are filled, but the action below carries only the server id, not any
		// id of the application.
		msg = msg.replace(":server_name", serverModel.getName()).replace(":app_name", appModel.getName());
		
		int action = R.integer.notification_action_app;

		return createInfoNotification(msg, String.valueOf(action) + ":" + String.valueOf(serverModel.getID()));
	}
	
}
