/*
 * Wraps a single SQLite table, keyed by an issue's folder path, with one flag telling whether that
 * issue's files are unpacked. getInstance hands out one shared helper; the database file is
 * created on the first getWritableDatabase call, which runs onCreate.
 */
package com.alvavex.svenbenny.applib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the issues unpacked on the device: their folder path and whether their files are there
 * (set when unpacked, cleared when deleted). An expired issue loses its row.
 */
public class IssueStore extends SQLiteOpenHelper {
    private static IssueStore instance;

    private IssueStore(Context context) {
        super(context, "issues.db", null, 1);
    }

    public static synchronized IssueStore getInstance(Context context) {
        if (instance == null) {
            // Built on the application context, so the shared instance keeps no activity alive.
            instance = new IssueStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // path is the primary key, so each folder has at most one row.
        db.execSQL("CREATE TABLE issues (path TEXT PRIMARY KEY, unpacked INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds or replaces the issue at path. */
    public void addIssue(String path, boolean unpacked) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        // The boolean is stored as 1 or 0.
        values.put("unpacked", unpacked);
        // CONFLICT_REPLACE turns a second add for the same path into a replace instead of an
        // error.
        getWritableDatabase().insertWithOnConflict("issues", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Forgets the issue at path. */
    public void removeIssue(String path) {
        getWritableDatabase().delete("issues", "path = ?", new String[] {path});
    }

    /** Keeps the issue's row but sets its unpacked flag (false once its files are deleted). */
    public void removeIssueEntry(String path, boolean unpacked) {
        ContentValues values = new ContentValues();
        values.put("unpacked", unpacked);
        // Only an existing row changes; for a path with no row nothing is added.
        getWritableDatabase().update("issues", values, "path = ?", new String[] {path});
    }
}
