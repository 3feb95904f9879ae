/*
 * Defines the SQLite database that every handler subclass shares: its file name, schema version
 * and table names, plus the code that builds and migrates the schema. SQLiteOpenHelper calls
 * onCreate when the file does not exist yet, and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. A fresh install builds the version 1 tables and then runs the same migration
 * an upgrading install runs, so both paths end with the version 2 schema. Subclasses reuse the
 * table constants and the stored Context, which they use to open sibling handlers.
 */
package com.fennovel.servermonitorcore.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper. Raising it makes every existing install go through onUpgrade
     * with its stored version.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "serverMonitorManager.db";

    protected static final String TABLE_SERVERS = "servers";
    protected static final String TABLE_APPS = "apps";
    protected static final String TABLE_STATS = "stats";
    protected static final String TABLE_KEYS = "keys";

    /**
     * Kept so subclasses can build other handlers on the same database, as deleteApp, deleteKey
     * and deleteServer do.
     */
    protected Context context;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context = context;
    }

    /**
     * Builds the servers, apps and stats tables in their version 1 form. The keys table and the
     * servers key_id column only appear once migrateDb has run.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_SERVERS_TABLE = "CREATE TABLE "
                + TABLE_SERVERS + "("
                + "id INTEGER PRIMARY KEY,"
                + "name TEXT,"
                + "ip TEXT,"
                + "user TEXT,"
                + "password TEXT,"
                + "port INTEGER,"
                + "os TEXT,"
                + "os_version TEXT,"
                + "response_latency INTEGER DEFAULT 0,"
                + "load_average TEXT,"
                + "uptime TEXT,"
                + "count_tasks INTEGER DEFAULT 0,"
                + "status INTEGER DEFAULT 0,"
                + "last_request DATETIME DEFAULT NULL"
            + ")";
        db.execSQL(CREATE_SERVERS_TABLE);

        String CREATE_APPS_TABLE = "CREATE TABLE "
                + TABLE_APPS + "("
                + "id INTEGER PRIMARY KEY,"
                + "server_id INTEGER,"
                + "name TEXT,"
                + "command TEXT,"
                + "uptime TEXT,"
                + "cpu TEXT,"
                + "memory TEXT,"
                + "success_state_text TEXT,"
                + "has_linux_service INTEGER DEFAULT 0,"
                + "status INTEGER DEFAULT 0"
            + ")";
        db.execSQL(CREATE_APPS_TABLE);

        String CREATE_STATS_TABLE = "CREATE TABLE "
                + TABLE_STATS + "("
                + "id INTEGER PRIMARY KEY,"
                + "related_id INTEGER,"
                + "related_type TEXT,"
                + "response TEXT,"
                + "load_average TEXT,"
                + "uptime TEXT,"
                + "cpu TEXT,"
                + "memory TEXT,"
                + "count_tasks INTEGER,"
                + "message TEXT,"
                + "status INTEGER DEFAULT 0,"
                + "last_request DATETIME DEFAULT NULL"
            + ")";
        db.execSQL(CREATE_STATS_TABLE);

        // Tables above have the version 1 layout; bring them up to date
        this.migrateDb(db, 1);
    }

    /**
     * Receives the version stored in the file, so migrateDb starts from the step that matches it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion > oldVersion) {
            this.migrateDb(db, oldVersion);
        }
    }

    /**
     * Maps a starting version to the step that lifts it. Only version 1 has a step, which lifts
     * the schema to 2; any other value leaves the schema unchanged.
     */
    protected void migrateDb(SQLiteDatabase db, int oldVersion) {
        switch(oldVersion) {
            case 1:
                this.migrateDbTo2(db);
                break;
        }
    }

    /**
     * Rebuilds servers, apps and stats with new column declarations: each is renamed to tmp,
     * created again, filled from tmp, and tmp is dropped. The keys table is added at the end.
     * SQLite gives VARCHAR(255) text affinity and gives UNSIGNED INTEGER or TINYINT integer
     * affinity, and it enforces neither the length nor the sign. The whole step runs inside the
     * transaction SQLiteOpenHelper opens around onCreate and onUpgrade.
     */
    protected void migrateDbTo2(SQLiteDatabase db) {
        // Update "servers" table, add key_id
        db.execSQL("ALTER TABLE " + this.TABLE_SERVERS + " RENAME TO tmp;");
        String CREATE_SERVERS_TABLE = "CREATE TABLE "
                + TABLE_SERVERS + "("
                + "id INTEGER PRIMARY KEY,"
                + "name VARCHAR(255),"
                + "ip VARCHAR(255),"
                + "user VARCHAR(255),"
                + "password VARCHAR(255),"
                + "port UNSIGNED INTEGER,"
                + "os VARCHAR(255),"
                + "os_version VARCHAR(255),"
                + "response_latency INTEGER DEFAULT 0,"
                + "load_average TEXT,"
                + "uptime TEXT,"
                + "count_tasks UNSIGNED INTEGER DEFAULT 0,"
                + "status UNSIGNED TINYINT DEFAULT 0,"
                + "last_request DATETIME DEFAULT NULL"
            + ")";
        db.execSQL(CREATE_SERVERS_TABLE);
        // id is copied too, so apps.server_id and stats.related_id still point at their server.
        db.execSQL("INSERT INTO " + this.TABLE_SERVERS + "(id, name, ip, user, password, port, os, os_version, response_latency, load_average, uptime, count_tasks, status, last_request) SELECT id, name, ip, user, password, port, os, os_version, response_latency, load_average, uptime, count_tasks, status, last_request FROM tmp;");
        // tmp must be dropped here because the apps step below renames its own table to the same
        // name.
        db.execSQL("DROP TABLE tmp;");
        // Added after the copy, so every existing server gets key_id 0, the same value
        // disableRelatedKeyServers writes when a key is removed.
        db.execSQL("ALTER TABLE " + this.TABLE_SERVERS + " ADD COLUMN key_id INTEGER DEFAULT 0");

        // Update "apps" table
        db.execSQL("ALTER TABLE " + this.TABLE_APPS + " RENAME TO tmp;");
        String CREATE_APPS_TABLE = "CREATE TABLE "
                + TABLE_APPS + "("
                + "id INTEGER PRIMARY KEY,"
                + "server_id INTEGER,"
                + "name VARCHAR(255),"
                + "command VARCHAR(255),"
                + "uptime VARCHAR(255),"
                + "cpu VARCHAR(255),"
                + "memory VARCHAR(255),"
                + "success_state_text VARCHAR(255),"
                + "has_linux_service UNSIGNED TINYINT DEFAULT 0,"
                + "status UNSIGNED TINYINT DEFAULT 0"
            + ")";
        db.execSQL(CREATE_APPS_TABLE);
        // id is copied too, so stats.related_id still points at its app.
        db.execSQL("INSERT INTO " + this.TABLE_APPS + "(id, server_id, name, command, uptime, cpu, memory, success_state_text, has_linux_service, status) SELECT id, server_id, name, command, uptime, cpu, memory, " + " success_state_text, has_linux_service, status FROM tmp;");
        // Dropped before the stats step, which reuses the name tmp.
        db.execSQL("DROP TABLE tmp;");

        // Update "stats" table
        db.execSQL("ALTER TABLE " + this.TABLE_STATS + " RENAME TO tmp;");
        String CREATE_STATS_TABLE = "CREATE TABLE "
                + TABLE_STATS + "("
                + "id INTEGER PRIMARY KEY,"
                + "related_id INTEGER,"
                + "related_type VARCHAR(255),"
                + "response VARCHAR(255),"
                + "load_average VARCHAR(255),"
                + "uptime VARCHAR(255),"
                + "cpu VARCHAR(255),"
                + "memory VARCHAR(255),"
                + "count_tasks UNSIGNED INTEGER DEFAULT 0,"
                + "message TEXT,"
                + "status UNSIGNED TINYINT DEFAULT 0,"
                + "last_request DATETIME DEFAULT NULL"
            + ")";
        db.execSQL(CREATE_STATS_TABLE);
        // Stats ids are not in the column list, so SQLite assigns a fresh id to each copied row.
        // related_id and related_type carry over unchanged.
        db.execSQL("INSERT INTO " + this.TABLE_STATS + "(related_id, related_type, response, load_average, uptime, cpu, memory, count_tasks, message, status, last_request) SELECT related_id, related_type, response, load_average, uptime, cpu, " + " memory, count_tasks, message, status, last_request FROM tmp;");
        db.execSQL("DROP TABLE tmp;");

        // Create "keys" table
        String CREATE_KEYS_TABLE = "CREATE TABLE "
                + TABLE_KEYS + "("
                + "id INTEGER PRIMARY KEY,"
                + "name VARCHAR(255),"
                + "file_name VARCHAR(255),"
                + "type VARCHAR(20),"
                + "passphrase TEXT,"
                + "private_key TEXT,"
                + "public_key TEXT,"
                + "count_servers UNSIGNED INTEGER DEFAULT 0,"
                + "date_created DATETIME DEFAULT NULL"
            + ")";
        // Created empty, since the keys table is new in version 2. Its id is the value that
        // servers.key_id and calculateKeyCountServers refer to.
        db.execSQL(CREATE_KEYS_TABLE);
    }
}
