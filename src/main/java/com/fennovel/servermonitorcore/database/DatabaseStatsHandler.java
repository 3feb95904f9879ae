/*
 * Saves, reads, updates and deletes monitoring stat rows in the stats table through SQLite. Each
 * row is tied to an owner by related_id plus related_type, which is the string "server" or "app".
 * Writes copy StatModel fields into ContentValues by column name. Reads map cursor columns back by
 * position, using the fixed projection order. The list queries return at most the 30 rows with the
 * highest ids for one owner, newest first.
 */
package com.fennovel.servermonitorcore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fennovel.servermonitorcore.model.AppModel;
import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorcore.model.StatModel;

import java.util.ArrayList;
import java.util.List;

/**
 * TABLE_STATS and the getWritableDatabase/getReadableDatabase helpers are inherited from
 * DatabaseHandler; this subclass only adds the stats queries.
 */
public class DatabaseStatsHandler extends DatabaseHandler {

    /**
     * The context is handed to DatabaseHandler, which opens and manages the database.
     */
    public DatabaseStatsHandler(Context context) {
        super(context);
    }

    // Adding new stat
    public long addStat(StatModel stat) {
        // Returns the row id SQLite assigns to the new row, or -1 if the insert fails.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // related_id and related_type together name the owner; the list and bulk-delete queries
        // below match on both, so related_type must be exactly "server" or "app" for a row to be
        // found.
        values.put("related_id", stat.getRelatedId());
        values.put("related_type", stat.getRelatedType());
        values.put("response", stat.getResponse());
        values.put("load_average", stat.getLoadAverage());
        values.put("uptime", stat.getUptime());
        values.put("cpu", stat.getCpu());
        values.put("memory", stat.getMemory());
        values.put("count_tasks", stat.getCountTasks());
        values.put("message", stat.getMessage());
        values.put("status", stat.getStatus());
        values.put("last_request", stat.getLastRequest());

        // Inserting Row
        long newId =db.insert(TABLE_STATS, null, values);

        db.close(); // Closing database connection
        return newId;
    }

    // Getting single stat
    public StatModel getStat(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // The projection order fixes the indexes used below: 0 is id through 11 is last_request.
        // Adding or reordering a column means changing every getString index here and in both list
        // methods.
        Cursor cursor = db.query(TABLE_STATS, new String[] { "id",
                        "related_id", "related_type", "response", "load_average", "uptime", "cpu", "memory", "count_tasks", "message", "status", "last_request"}, "id=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        StatModel stat = null;
        // A count of 0 means no row has this id, so the method returns null and callers must check
        // for it.
        if(cursor.getCount() > 0 ) {
            stat = new StatModel();
            // id, related_id and status are read as text and parsed, so a null or non-numeric
            // value in those columns throws NumberFormatException.
            stat.setID(Integer.parseInt(cursor.getString(0)));
            stat.setRelatedId(Integer.parseInt(cursor.getString(1)));
            stat.setRelatedType(cursor.getString(2));
            stat.setResponse(cursor.getString(3));
            stat.setLoadAverage(cursor.getString(4));
            stat.setUptime(cursor.getString(5));
            stat.setCpu(cursor.getString(6));
            stat.setMemory(cursor.getString(7));
            // count_tasks may be null or empty, so it is parsed only when present; otherwise the
            // StatModel keeps its default task count.
            String tasks = cursor.getString(8);
            if(tasks != null && !tasks.isEmpty()) {
                stat.setCountTasks(Integer.parseInt(tasks));
            }
            stat.setMessage(cursor.getString(9));
            stat.setStatus(Integer.parseInt(cursor.getString(10)));
            stat.setLastRequest(cursor.getString(11));
        }

        cursor.close();
        return stat;
    }


    /**
     *
     * get last 30 server stats
     *
     */
    public List<StatModel> getServerStats(ServerModel server) {
        List<StatModel> stats = new ArrayList<StatModel>();
        // A null server or an id of 0 or less returns an empty list without opening the database.
        if(server != null && server.getID() > 0) {

            // Select the newest 30 stats of this server
            SQLiteDatabase db = this.getWritableDatabase();

            // The "id DESC" order and "30" limit keep only the newest rows. For example, if server
            // 7 owns 45 rows, the 30 with the highest ids come back, highest id first.
            Cursor cursor = db.query(TABLE_STATS, new String[] { "id",
                            "related_id", "related_type", "response", "load_average", "uptime", "cpu", "memory", "count_tasks", "message", "status", "last_request"}, "related_id=? AND related_type=?",
                    new String[] { String.valueOf(server.getID()), "server" }, null, null, "id DESC", "30");

            // Loop through all rows and add to list
            if (cursor.moveToFirst()) {
                // Each row is mapped with the same indexes as getStat, so the three mappings must
                // change together.
                do {
                    StatModel stat = new StatModel();
                    stat.setID(Integer.parseInt(cursor.getString(0)));
                    stat.setRelatedId(Integer.parseInt(cursor.getString(1)));
                    stat.setRelatedType(cursor.getString(2));
                    stat.setResponse(cursor.getString(3));
                    stat.setLoadAverage(cursor.getString(4));
                    stat.setUptime(cursor.getString(5));
                    stat.setCpu(cursor.getString(6));
                    stat.setMemory(cursor.getString(7));
                    String tasks = cursor.getString(8);
                    if(tasks != null && !tasks.isEmpty()) {
                        stat.setCountTasks(Integer.parseInt(tasks));
                    }
                    stat.setMessage(cursor.getString(9));
                    stat.setStatus(Integer.parseInt(cursor.getString(10)));
                    stat.setLastRequest(cursor.getString(11));

                    // Adding stat to list
                    stats.add(stat);

                } while (cursor.moveToNext());
            }
            cursor.close();

        }

        // return stat list
        return stats;
    }

    /**
     *
     * get last 30 app stats
     *
     */
    public List<StatModel> getAppStats(AppModel app) {
        List<StatModel> stats = new ArrayList<StatModel>();
        // This guard and the query mirror getServerStats, except that only rows with related_type
        // "app" are matched.
        if(app != null && app.getID() > 0) {

            // Select the newest 30 stats of this app
            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cursor = db.query(TABLE_STATS, new String[] { "id",
                            "related_id", "related_type", "response", "load_average", "uptime", "cpu", "memory", "count_tasks", "message", "status", "last_request"}, "related_id=? AND related_type=?",
                    new String[] { String.valueOf(app.getID()), "app" }, null, null, "id DESC", "30");

            // Loop through all rows and add to list
            if (cursor.moveToFirst()) {
                do {
                    StatModel stat = new StatModel();
                    stat.setID(Integer.parseInt(cursor.getString(0)));
                    stat.setRelatedId(Integer.parseInt(cursor.getString(1)));
                    stat.setRelatedType(cursor.getString(2));
                    stat.setResponse(cursor.getString(3));
                    stat.setLoadAverage(cursor.getString(4));
                    stat.setUptime(cursor.getString(5));
                    stat.setCpu(cursor.getString(6));
                    stat.setMemory(cursor.getString(7));
                    String tasks = cursor.getString(8);
                    if(tasks != null && !tasks.isEmpty()) {
                        stat.setCountTasks(Integer.parseInt(tasks));
                    }
                    stat.setMessage(cursor.getString(9));
                    stat.setStatus(Integer.parseInt(cursor.getString(10)));
                    stat.setLastRequest(cursor.getString(11));

                    // Adding stat to list
                    stats.add(stat);

                } while (cursor.moveToNext());
            }
            cursor.close();

        }

        // return stat list
        return stats;
    }

    // Updating single stat
    public int updateStat(StatModel stat) {
        // Every column is written, so any field left unset on the StatModel overwrites the stored
        // value. The return value is the number of rows changed: 1 when stat.getID() matches a
        // row, 0 when it matches none.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("related_id", stat.getRelatedId());
        values.put("related_type", stat.getRelatedType());
        values.put("response", stat.getResponse());
        values.put("load_average", stat.getLoadAverage());
        values.put("uptime", stat.getUptime());
        values.put("cpu", stat.getCpu());
        values.put("memory", stat.getMemory());
        values.put("count_tasks", stat.getCountTasks());
        values.put("message", stat.getMessage());
        values.put("status", stat.getStatus());
        values.put("last_request", stat.getLastRequest());


        // updating row
        return db.update(TABLE_STATS, values, "id = ?",
                new String[] { String.valueOf(stat.getID()) });
    }


    // Deleting single stat
    public void deleteStat(StatModel stat) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the primary key is used; the other fields of the StatModel play no part in the
        // match.
        db.delete(TABLE_STATS, "id = ?",
                new String[] { String.valueOf(stat.getID()) });
        db.close();
    }

    // Deleting app stats
    public void deleteAppStats(AppModel app) {
        // A null app or an id of 0 or less deletes nothing.
        if(app != null && app.getID() > 0) {
            SQLiteDatabase db = this.getWritableDatabase();
            // This removes every stat row for the app, not only the 30 newest ones that
            // getAppStats returns.
            db.delete(TABLE_STATS, "related_id=? AND related_type=?",
                    new String[] { String.valueOf(app.getID()), "app"});
            db.close();
        }
    }

    // Deleting server stats
    public void deleteServerStats(ServerModel server) {
        // This follows deleteAppStats but matches related_type "server", so stats of an app that
        // shares the same numeric id are kept.
        if(server != null && server.getID() > 0) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_STATS, "related_id=? AND related_type=?",
                    new String[] { String.valueOf(server.getID()), "server"});
            db.close();
        }
    }

}
