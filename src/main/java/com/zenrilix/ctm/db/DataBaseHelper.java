/*
 * Creates and configures the SQLite database that holds alarms and their days. SQLiteOpenHelper
 * calls onConfigure on every open, then onCreate once for a new file, or onUpgrade when the stored
 * version is below DATABASE_VERSION.
 */
package com.zenrilix.ctm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the alarms database. Foreign keys are enforced on every connection, so deleting an alarm
 * also deletes its alarm_dates rows. AUTOINCREMENT keeps day ids, which are the alarms' request
 * codes, from being reused.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "alarms.db";
    /**
     * Raising this runs onUpgrade, which drops both tables, so every stored alarm is lost.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String CREATE_ALARMS = "CREATE TABLE " + AlarmEntry.TABLE_NAME + " ("
            + AlarmEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + AlarmEntry.COLUMN_NAME + " TEXT, "
            + AlarmEntry.COLUMN_HOUR + " INTEGER, "
            + AlarmEntry.COLUMN_MINUTE + " INTEGER, "
            + AlarmEntry.COLUMN_AM_PM + " INTEGER, "
            + AlarmEntry.COLUMN_STOP_CODE + " TEXT, "
            + AlarmEntry.COLUMN_LINE_CODE + " TEXT, "
            + AlarmEntry.COLUMN_ENABLED + " INTEGER, "
            + AlarmEntry.COLUMN_STOP_TEXT + " TEXT)";

    /**
     * One row per day of an alarm, tied to it through the alarm id column.
     */
    private static final String CREATE_ALARM_DATES = "CREATE TABLE " + AlarmDayEntry.TABLE_NAME + " ("
            + AlarmDayEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + AlarmDayEntry.COLUMN_DAY + " INTEGER, "
            + AlarmDayEntry.COLUMN_ALARM_ID + " INTEGER, "
            + AlarmDayEntry.CONSTRAINT_FOREIGN_KEY_ALARM_ID + ")";

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign keys off unless they are enabled, and the setting holds per
        // connection, so it is set here rather than in onCreate.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_ALARMS);
        db.execSQL(CREATE_ALARM_DATES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The child table is dropped first, while the alarms its rows refer to still exist.
        db.execSQL("DROP TABLE IF EXISTS " + AlarmDayEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + AlarmEntry.TABLE_NAME);
        onCreate(db);
    }
}
