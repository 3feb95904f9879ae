/*
 * Stores, reads, updates and deletes rows of the keys table, mapping each row to a KeyModel.
 * Deleting a key first detaches it from its servers through DatabaseServersHandler.
 * calculateKeyCountServers counts the server rows that point at a key and stores that count on the
 * key row. The read methods map the nine selected columns by position, so the column array and the
 * getString indexes must stay in step.
 */
package com.fennovel.servermonitorcore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.fennovel.servermonitorcore.model.KeyModel;

import java.util.ArrayList;
import java.util.List;

public class DatabaseKeysHandler extends DatabaseHandler {
    public DatabaseKeysHandler(Context context) {
        super(context);
    }

    /**
     * Writes every column except id, including count_servers and date_created as the model holds
     * them. Returns the new row id, or -1 if the insert fails.
     */
    public long addKey(KeyModel key) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", key.getName());
        values.put("file_name", key.getFileName());
        values.put("type", key.getType());
        values.put("passphrase", key.getPassphrase());
        values.put("private_key", key.getPrivateKey());
        values.put("public_key", key.getPublicKey());
        values.put("count_servers", key.getCountServers());
        values.put("date_created", key.getDateCreated());

        long newId = db.insert(this.TABLE_KEYS, null, values);
        db.close(); // Closing database connection

        return newId;
    }

    /**
     * Returns the key with the given id, or null when no row matches. id and count_servers are
     * parsed with Integer.parseInt, so a NULL in either one throws NumberFormatException.
     */
    public KeyModel getKey(long id) {
        SQLiteDatabase db = this.getReadableDatabase();

        KeyModel keyModel = null;
        Cursor cursor = db.query(this.TABLE_KEYS, new String[] {
                "id", "name", "file_name", "type", "passphrase", "private_key", "public_key", "count_servers", "date_created"
        }, "id=?", new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        if (cursor.getCount() > 0) {
            keyModel = new KeyModel();
            keyModel.setID(Integer.parseInt(cursor.getString(0)));
            keyModel.setName(cursor.getString(1));
            keyModel.setFileName(cursor.getString(2));
            keyModel.setType(cursor.getString(3));
            keyModel.setPassphrase(cursor.getString(4));
            keyModel.setPrivateKey(cursor.getString(5));
            keyModel.setPublicKey(cursor.getString(6));
            keyModel.setCountServers(Integer.parseInt(cursor.getString(7)));
            keyModel.setDateCreated(cursor.getString(8));
        }

        cursor.close();
        return keyModel;
    }

    /**
     * Returns every key row in no set order, or an empty list when the table is empty.
     */
    public List<KeyModel> getKeys() {
        List<KeyModel> keysList = new ArrayList<KeyModel>();

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(this.TABLE_KEYS, new String[]{
                "id", "name", "file_name", "type", "passphrase", "private_key", "public_key", "count_servers", "date_created"
        }, null, null, null, null, null, null);

        if(cursor.moveToFirst()) {
            do {
                KeyModel keyModel = new KeyModel();
                keyModel.setID(Integer.parseInt(cursor.getString(0)));
                keyModel.setName(cursor.getString(1));
                keyModel.setFileName(cursor.getString(2));
                keyModel.setType(cursor.getString(3));
                keyModel.setPassphrase(cursor.getString(4));
                keyModel.setPrivateKey(cursor.getString(5));
                keyModel.setPublicKey(cursor.getString(6));
                keyModel.setCountServers(Integer.parseInt(cursor.getString(7)));
                keyModel.setDateCreated(cursor.getString(8));
                keysList.add(keyModel);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return keysList;
    }

    /**
     * Overwrites all stored columns of the row with the model's id. Returns the number of rows
     * changed, which is 0 when no row matches.
     */
    public int updateKey(KeyModel keyModel) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", keyModel.getName());
        values.put("file_name", keyModel.getFileName());
        values.put("type", keyModel.getType());
        values.put("passphrase", keyModel.getPassphrase());
        values.put("private_key", keyModel.getPrivateKey());
        values.put("public_key", keyModel.getPublicKey());
        values.put("count_servers", keyModel.getCountServers());
        values.put("date_created", keyModel.getDateCreated());

        return db.update(this.TABLE_KEYS, values, "id = ?", new String[] {
                String.valueOf(keyModel.getID())
        });
    }

    /**
     * Servers using the key are disabled and their key_id reset before the key row is removed. If
     * that step throws, the error is swallowed and the key is deleted anyway.
     */
    public void deleteKey(KeyModel keyModel) {
        DatabaseServersHandler databaseServersHandler = new DatabaseServersHandler(this.context);
        try {
            databaseServersHandler.disableRelatedKeyServers(keyModel);
        } catch (Exception e) {
            // Errors while disabling related servers are ignored
        } finally {
            if (databaseServersHandler != null) {
                databaseServersHandler.close();
            }
        }

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(this.TABLE_KEYS, "id = ?", new String[] {
                String.valueOf(keyModel.getID())
        });
        db.close();
    }

    /**
     * Counts the server rows whose key_id equals keyId and writes that count to the key's
     * count_servers. For example, with three servers holding key_id 7, key 7 gets count_servers 3.
     * If no key has that id, the update changes nothing.
     */
    public void calculateKeyCountServers(long keyId) {
        SQLiteDatabase db = this.getWritableDatabase();

        long countServers = DatabaseUtils.queryNumEntries(db, this.TABLE_SERVERS, "key_id=?", new String[]{
                String.valueOf(keyId)
        });

        ContentValues values = new ContentValues();
        // The count is put as text, and the integer affinity of count_servers makes SQLite store
        // it as a number.
        values.put("count_servers", String.valueOf(countServers));

        db.update(this.TABLE_KEYS, values, "id = ?", new String[]{
                String.valueOf(keyId)
        });

        db.close();
    }
}
