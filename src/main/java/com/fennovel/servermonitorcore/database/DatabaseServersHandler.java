/*
 * Stores, reads, updates and deletes rows of the servers table, mapping each row to a ServerModel.
 * The three read methods share one column list and one positional mapping, and differ only in
 * filter and order. One returns every server; the other returns every server whose status is not
 * STATUS_INACTIVE, sorted by status from highest to lowest. Deleting a server first removes its
 * stats through DatabaseStatsHandler. disableRelatedKeyServers is called by deleteKey in
 * DatabaseKeysHandler to detach servers from a key being removed.
 */
package com.fennovel.servermonitorcore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fennovel.servermonitorcore.model.KeyModel;
import com.fennovel.servermonitorcore.model.ServerModel;

import java.util.ArrayList;
import java.util.List;

public class DatabaseServersHandler extends DatabaseHandler {
    public DatabaseServersHandler(Context context) {
        super(context);
    }

    /**
     * Writes only the connection fields, status and key_id. os, os_version, load_average, uptime
     * and last_request start as NULL, and response_latency and count_tasks take their default of
     * 0. Returns the new row id, or -1 if the insert fails.
     */
    public long addServer(ServerModel serverModel) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", serverModel.getName());
        values.put("ip", serverModel.getIp());
        values.put("user", serverModel.getUser());
        values.put("password", serverModel.getPassword());
        values.put("port", serverModel.getPort());
        values.put("status", serverModel.getStatus());
        values.put("key_id", serverModel.getKeyId());

        long newId = db.insert(this.TABLE_SERVERS, null, values);
        db.close(); // Closing database connection

        return newId;
    }

    /**
     * Returns the server with the given id, or null when no row matches. id, port, status and
     * key_id are parsed directly, so a NULL in any of them throws NumberFormatException;
     * response_latency and count_tasks are checked first instead.
     */
    public ServerModel getServer(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        ServerModel serverModel = null;
        Cursor cursor = db.query(this.TABLE_SERVERS, new String[] {
                "id", "name", "ip", "user", "password", "port", "os", "os_version", "response_latency", "load_average", "uptime", "count_tasks", "status", "last_request", "key_id"
        }, "id=?", new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        if (cursor.getCount() > 0) {
            serverModel = new ServerModel();
            serverModel.setID(Integer.parseInt(cursor.getString(0)));
            serverModel.setName(cursor.getString(1));
            serverModel.setIp(cursor.getString(2));
            serverModel.setUser(cursor.getString(3));
            serverModel.setPassword(cursor.getString(4));
            serverModel.setPort(Integer.parseInt(cursor.getString(5)));
            serverModel.setOs(cursor.getString(6));
            serverModel.setOsVersion(cursor.getString(7));
            // A NULL or empty value skips the setter and leaves whatever the new ServerModel
            // already holds, rather than letting Integer.parseInt throw.
            String responseLatency = cursor.getString(8);
            if (responseLatency != null && !responseLatency.isEmpty()) {
                serverModel.setResponseLatency(Integer.parseInt(responseLatency));
            }
            serverModel.setLoadAverage(cursor.getString(9));
            serverModel.setUptime(cursor.getString(10));
            String countTasks = cursor.getString(11);
            if (countTasks != null && !countTasks.isEmpty()) {
                serverModel.setCountTasks(Integer.parseInt(countTasks));
            }
            serverModel.setStatus(Integer.parseInt(cursor.getString(12)));
            serverModel.setLastRequest(cursor.getString(13));
            // Rows migrated from version 1 read 0 here, the default the migration gave key_id.
            serverModel.setKeyId(Integer.parseInt(cursor.getString(14)));
        }

        cursor.close();
        return serverModel;
    }

    /**
     * Returns every server row in no set order; an empty table gives an empty list.
     */
    public List<ServerModel> getServers() {
        List<ServerModel> serversList = new ArrayList<ServerModel>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(this.TABLE_SERVERS, new String[] {
                "id", "name", "ip", "user", "password", "port", "os", "os_version", "response_latency", "load_average", "uptime", "count_tasks", "status", "last_request", "key_id"
        }, null, null, null, null, null, null);
        if(cursor.moveToFirst()) {
            do {
                ServerModel serverModel = new ServerModel();
                serverModel.setID(Integer.parseInt(cursor.getString(0)));
                serverModel.setName(cursor.getString(1));
                serverModel.setIp(cursor.getString(2));
                serverModel.setUser(cursor.getString(3));
                serverModel.setPassword(cursor.getString(4));
                serverModel.setPort(Integer.parseInt(cursor.getString(5)));
                serverModel.setOs(cursor.getString(6));
                serverModel.setOsVersion(cursor.getString(7));
                String responseLatency = cursor.getString(8);
                if (responseLatency != null && !responseLatency.isEmpty()) {
                    serverModel.setResponseLatency(Integer.parseInt(responseLatency));
                }
                serverModel.setLoadAverage(cursor.getString(9));
                serverModel.setUptime(cursor.getString(10));
                String countTasks = cursor.getString(11);
                if (countTasks != null && !countTasks.isEmpty()) {
                    serverModel.setCountTasks(Integer.parseInt(countTasks));
                }
                serverModel.setStatus(Integer.parseInt(cursor.getString(12)));
                serverModel.setLastRequest(cursor.getString(13));
                serverModel.setKeyId(Integer.parseInt(cursor.getString(14)));
                serversList.add(serverModel);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return serversList;
    }

    /**
     * Returns servers whose status differs from STATUS_INACTIVE, highest status first. For
     * example, rows with status 3, 1 and 2 come back as 3, 2, 1, and rows with equal status come
     * back in no set order. The status is bound as text, but the column's integer affinity makes
     * SQLite compare it as a number.
     */
    public List<ServerModel> getActiveServers() {
        List<ServerModel> serversList = new ArrayList<ServerModel>();
        SQLiteDatabase db = this.getWritableDatabase();
        // Status 4 marks a disabled server
        Cursor cursor = db.query(this.TABLE_SERVERS, new String[] {
                "id", "name", "ip", "user", "password", "port", "os", "os_version", "response_latency", "load_average", "uptime", "count_tasks", "status", "last_request", "key_id"
        }, "status != ?", new String[] {
            String.valueOf(ServerModel.STATUS_INACTIVE)
        }, null, null, "status DESC", null);
        if(cursor.moveToFirst()) {
            do {
                ServerModel serverModel = new ServerModel();
                serverModel.setID(Integer.parseInt(cursor.getString(0)));
                serverModel.setName(cursor.getString(1));
                serverModel.setIp(cursor.getString(2));
                serverModel.setUser(cursor.getString(3));
                serverModel.setPassword(cursor.getString(4));
                serverModel.setPort(Integer.parseInt(cursor.getString(5)));
                serverModel.setOs(cursor.getString(6));
                serverModel.setOsVersion(cursor.getString(7));
                String responseLatency = cursor.getString(8);
                if (responseLatency != null && !responseLatency.isEmpty()) {
                    serverModel.setResponseLatency(Integer.parseInt(responseLatency));
                }
                serverModel.setLoadAverage(cursor.getString(9));
                serverModel.setUptime(cursor.getString(10));
                String countTasks = cursor.getString(11);
                if (countTasks != null && !countTasks.isEmpty()) {
                    serverModel.setCountTasks(Integer.parseInt(countTasks));
                }
                serverModel.setStatus(Integer.parseInt(cursor.getString(12)));
                serverModel.setLastRequest(cursor.getString(13));
                serverModel.setKeyId(Integer.parseInt(cursor.getString(14)));
                serversList.add(serverModel);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return serversList;
    }

    /**
     * Overwrites every column the model carries, including the monitoring results and key_id, on
     * the row with the model's id. Returns the number of rows changed, which is 0 when no row
     * matches.
     */
    public int updateServer(ServerModel serverModel) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", serverModel.getName());
        values.put("ip", serverModel.getIp());
        values.put("user", serverModel.getUser());
        values.put("password", serverModel.getPassword());
        values.put("port", serverModel.getPort());
        values.put("os", serverModel.getOs());
        values.put("os_version", serverModel.getOsVersion());
        values.put("response_latency", serverModel.getResponseLatency());
        values.put("load_average", serverModel.getLoadAverage());
        values.put("uptime", serverModel.getUptime());
        values.put("count_tasks", serverModel.getCountTasks());
        values.put("status", serverModel.getStatus());
        values.put("last_request", serverModel.getLastRequest());
        values.put("key_id", serverModel.getKeyId());

        return db.update(this.TABLE_SERVERS, values, "id = ?", new String[] {
                String.valueOf(serverModel.getID())
        });
    }

    /**
     * Removes the server's stats before the server row. A failure while removing stats is
     * swallowed, and the server row is still deleted.
     */
    public void deleteServer(ServerModel serverModel) {
        // A separate handler on the same database file does the stats delete. Closing it in
        // finally releases its connection even when the delete throws.
        DatabaseStatsHandler databaseStatsHandler = new DatabaseStatsHandler(this.context);
        try {
            databaseStatsHandler.deleteServerStats(serverModel);
        } catch (Exception e) {
            // Errors while removing stats are ignored
        } finally {
            if (databaseStatsHandler != null) {
                databaseStatsHandler.close();
            }
        }

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(this.TABLE_SERVERS, "id = ?", new String[] {
                String.valueOf(serverModel.getID())
        });
        db.close();
    }

    /**
     * Sets status to STATUS_INACTIVE and key_id to 0 on every server whose key_id equals the key's
     * id. Those servers then drop out of getActiveServers and no longer refer to the key. For
     * example, if servers 3 and 5 use key 7, both become inactive with key_id 0, and a later
     * calculateKeyCountServers(7) stores 0.
     */
    public void disableRelatedKeyServers(KeyModel keyModel) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Both values are put as text. The integer affinity of status and key_id makes SQLite
        // store them as numbers, so the key_id comparisons elsewhere still match.
        values.put("status", String.valueOf(ServerModel.STATUS_INACTIVE));
        values.put("key_id", String.valueOf(0));

        db.update(this.TABLE_SERVERS, values, "key_id = ?", new String[]{
                String.valueOf(keyModel.getID())
        });

        db.close();
    }
}
