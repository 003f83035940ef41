/*
 * Creates the app's SQLite database, version 1, with the tables lang and main; SQLiteOpenHelper
 * runs onCreate only when the database file does not yet exist.
 */
package net.albedex.albedex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQL extends SQLiteOpenHelper {

    public SQL(Context context) {
        super(context, "albedex_db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table lang (" +
                "id integer primary key autoincrement," +
                "ids integer unique," +
                "kolvo integer," +
                "ru text," +
                "en text," +
                "oth text)");
        // Both ids and name are unique here, so inserting a second row with either value already
        // present fails with a constraint error.
        db.execSQL("create table main (" +
                "id integer primary key autoincrement," +
                "ids integer unique," +
                "name text unique," +
                "xx integer," +
                "yy integer," +
                "colors integer," +
                "visible integer," +
                "download integer," +
                "work integer," +
                "money integer," +
                "opis text," +
                "time integer," +
                "kolvo_all integer," +
                "kolvo_ok integer," +
                "admin integer," +
                "short text);");
    }

    /**
     * Left empty, so raising the version passed to the constructor changes no tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
