/*
 * Stores, reads, updates and deletes rows of the apps table, turning each row into an AppModel and
 * back. Every method opens the shared database through the SQLiteOpenHelper methods inherited from
 * DatabaseHandler, which also supplies the schema and table names. The read methods map the ten
 * selected columns by position, so each column array and its getString indexes must stay in the
 * same order. Deleting an app clears its stats through DatabaseStatsHandler before it removes the
 * app row.
 */
package com.fennovel.servermonitorcore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fennovel.servermonitorcore.model.AppModel;
import com.fennovel.servermonitorcore.model.ServerModel;

import java.util.ArrayList;
import java.util.List;

public class DatabaseAppsHandler extends DatabaseHandler {
    public DatabaseAppsHandler(Context context) {
        super(context);
    }

    /**
     * Writes only name, server_id, command and status. Uptime, cpu, memory and success_state_text
     * start as NULL, and has_linux_service takes its column default of 0. Returns the row id
     * SQLite assigns, or -1 if the insert fails.
     */
    public long addApp(AppModel app) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", app.getName());
        values.put("server_id", app.getServerID());
        values.put("command", app.getCommand());
        values.put("status", app.getStatus());

        long newId = db.insert(this.TABLE_APPS, null, values);
        db.close(); // Closing database connection

        return newId;
    }

    /**
     * Looks up one app by primary key and returns null when no row matches. Columns are read as
     * strings and then parsed, so id, server_id, has_linux_service and status must hold digits; a
     * NULL in any of them makes Integer.parseInt throw NumberFormatException.
     */
    public AppModel getApp(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        AppModel appModel = null;
        Cursor cursor = db.query(this.TABLE_APPS, new String[] {
                "id", "server_id", "name", "command", "uptime", "cpu", "memory", "success_state_text", "has_linux_service", "status"
        }, "id=?", new String[] { String.valueOf(id) }, null, null, null, null);
        // moveToFirst puts the cursor on the single possible row. On an empty result it returns
        // false, and the getCount check below leaves the model null.
        if (cursor != null) {
            cursor.moveToFirst();
        }

        if (cursor.getCount() > 0) {
            appModel = new AppModel();
            appModel.setID(Integer.parseInt(cursor.getString(0)));
            appModel.setServerID(Integer.parseInt(cursor.getString(1)));
            appModel.setName(cursor.getString(2));
            appModel.setCommand(cursor.getString(3));
            appModel.setUptime(cursor.getString(4));
            appModel.setCpu(cursor.getString(5));
            appModel.setMemory(cursor.getString(6));
            appModel.setSuccessStateText(cursor.getString(7));
            appModel.setHasLinuxService(Integer.parseInt(cursor.getString(8)));
            appModel.setStatus(Integer.parseInt(cursor.getString(9)));
        }

        cursor.close();
        return appModel;
    }

    /**
     * Returns every app whose server_id equals the server's id, in no set order. A null server, or
     * one whose id is 0 or less, gives an empty list without touching the database.
     */
    public List<AppModel> getApps(ServerModel server) {
        List<AppModel> appsList = new ArrayList<AppModel>();

        if (server != null && server.getID() > 0) {

            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cursor = db.query(this.TABLE_APPS, new String[]{
                    "id", "server_id", "name", "command", "uptime", "cpu", "memory", "success_state_text", "has_linux_service", "status"
            }, "server_id=?", new String[]{String.valueOf(server.getID())}, null, null, null, null);

            // moveToFirst is false for an empty result, so the do-while body runs only when at
            // least one row exists.
            if (cursor.moveToFirst()) {
                do {
                    AppModel appModel = new AppModel();
                    appModel.setID(Integer.parseInt(cursor.getString(0)));
                    appModel.setServerID(Integer.parseInt(cursor.getString(1)));
                    appModel.setName(cursor.getString(2));
                    appModel.setCommand(cursor.getString(3));
                    appModel.setUptime(cursor.getString(4));
                    appModel.setCpu(cursor.getString(5));
                    appModel.setMemory(cursor.getString(6));
                    appModel.setSuccessStateText(cursor.getString(7));
                    appModel.setHasLinuxService(Integer.parseInt(cursor.getString(8)));
                    appModel.setStatus(Integer.parseInt(cursor.getString(9)));
                    appsList.add(appModel);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return appsList;
    }

    /**
     * Works like getApps but keeps only rows whose status is STATUS_NEW, STATUS_ACTIVE or
     * STATUS_ERROR, and leaves out apps with any other status. The values are bound as text, and
     * the integer affinity of the status and server_id columns makes SQLite compare them as
     * numbers.
     */
    public List<AppModel> getActiveApps(ServerModel server) {
        List<AppModel> appsList = new ArrayList<AppModel>();

        if (server != null && server.getID() > 0) {
            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cursor = db.query(this.TABLE_APPS, new String[] {
                "id", "server_id", "name", "command", "uptime", "cpu", "memory", "success_state_text", "has_linux_service", "status"
            }, "server_id=? AND status IN (?, ?, ?)", new String[]{
                String.valueOf(server.getID()),
                String.valueOf(AppModel.STATUS_NEW),
                String.valueOf(AppModel.STATUS_ACTIVE),
                String.valueOf(AppModel.STATUS_ERROR)
            }, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    AppModel appModel = new AppModel();
                    appModel.setID(Integer.parseInt(cursor.getString(0)));
                    appModel.setServerID(Integer.parseInt(cursor.getString(1)));
                    appModel.setName(cursor.getString(2));
                    appModel.setCommand(cursor.getString(3));
                    appModel.setUptime(cursor.getString(4));
                    appModel.setCpu(cursor.getString(5));
                    appModel.setMemory(cursor.getString(6));
                    appModel.setSuccessStateText(cursor.getString(7));
                    appModel.setHasLinuxService(Integer.parseInt(cursor.getString(8)));
                    appModel.setStatus(Integer.parseInt(cursor.getString(9)));
                    appsList.add(appModel);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return appsList;
    }

    /**
     * Overwrites every stored column of the row whose id matches the model, so any field left
     * unset on the model replaces what was stored. Returns the number of rows changed, which is 0
     * when no row has that id.
     */
    public int updateApp(AppModel appModel) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", appModel.getName());
        values.put("server_id", appModel.getServerID());
        values.put("command", appModel.getCommand());
        values.put("uptime", appModel.getUptime());
        values.put("cpu", appModel.getCpu());
        values.put("memory", appModel.getMemory());
        values.put("success_state_text", appModel.getSuccessStateText());
        values.put("has_linux_service", appModel.getHasLinuxService());
        values.put("status", appModel.getStatus());

        return db.update(this.TABLE_APPS, values, "id = ?", new String[] {
                String.valueOf(appModel.getID())
        });
    }

    /**
     * Removes the app's stats before the app row. A failure while removing stats is swallowed, so
     * the app row is deleted either way.
     */
    public void deleteApp(AppModel app) {
        SQLiteDatabase db = this.getWritableDatabase();

        // A separate handler on the same database file does the stats delete. Closing it in
        // finally releases its connection whether or not the delete threw.
        DatabaseStatsHandler databaseStatsHandler = new DatabaseStatsHandler(this.context);
        try {
            databaseStatsHandler.deleteAppStats(app);
        } catch (Exception e) {
            // Errors while removing stats are ignored
        } finally {
            if (databaseStatsHandler != null) {
                databaseStatsHandler.close();
            }
        }

        db.delete(this.TABLE_APPS, "id = ?", new String[] {
            String.valueOf(app.getID())
        });
        db.close();
    }
}
