/*
 * Stores alarms and their day rows in a SQLite database obtained from DataBaseHelper. open must be
 * called before any other method, because mDataBase is null until then. Reads select the alarm
 * columns in a fixed order, which cursorToAlarm reads by index, and then load each alarm's days
 * with a second query on the day table. storeAlarm replaces a stored alarm by deleting it and
 * inserting it again, so both the alarm and its days get new row ids, and the day ids become
 * request codes.
 */
package com.zenrilix.ctm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenrilix.ctm.model.Alarm;
import com.zenrilix.ctm.model.AlarmDay;
import com.zenrilix.ctm.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class AlarmsDataSource {

    // Database fields
    private SQLiteDatabase mDataBase;
    /**
     * Created in the constructor; the database itself is opened only in open.
     */
    private DataBaseHelper mDataBaseHelper;


    public AlarmsDataSource(Context context) {
        mDataBaseHelper = new DataBaseHelper(context);
    }

    public void open() throws SQLException {
        mDataBase = mDataBaseHelper.getWritableDatabase();
    }

    public void close() {
        // Only the database is closed; any query after this fails until open is called again.
        mDataBase.close();
    }

    public List<Alarm> getAlarms() {
        List<Alarm> alarmsList = new ArrayList<>();

        // This order must match the indexes in cursorToAlarm: 0 is the id and 8 is the stop text.
        final String[] alarmTableColumnForQueries =
                new String[]{AlarmEntry._ID,
                        AlarmEntry.COLUMN_NAME,
                        AlarmEntry.COLUMN_HOUR,
                        AlarmEntry.COLUMN_MINUTE,
                        AlarmEntry.COLUMN_AM_PM,
                        AlarmEntry.COLUMN_STOP_CODE,
                        AlarmEntry.COLUMN_LINE_CODE,
                        AlarmEntry.COLUMN_ENABLED,
                        AlarmEntry.COLUMN_STOP_TEXT};
        Cursor mCursor = mDataBase.query(
                AlarmEntry.TABLE_NAME,
                alarmTableColumnForQueries,
                null, null, null, null,
                AlarmEntry.COLUMN_NAME + " COLLATE NOCASE ASC");

        mCursor.moveToFirst();

        while (!mCursor.isAfterLast()) {
            // Column 0 is the _ID, and each alarm costs one more query to load its days.
            int alarmId = mCursor.getInt(0);
            Alarm alarm = cursorToAlarm(mCursor);
            alarm.setDayList(getAlarmDays(alarmId));
            alarmsList.add(alarm);
            mCursor.moveToNext();
        }
        // make sure to close the cursor
        mCursor.close();


        return alarmsList;
    }

    public Alarm getAlarmById(int alarmId) {

        final String[] alarmTableColumnForQueries =
                new String[]{AlarmEntry._ID,
                        AlarmEntry.COLUMN_NAME,
                        AlarmEntry.COLUMN_HOUR,
                        AlarmEntry.COLUMN_MINUTE,
                        AlarmEntry.COLUMN_AM_PM,
                        AlarmEntry.COLUMN_STOP_CODE,
                        AlarmEntry.COLUMN_LINE_CODE,
                        AlarmEntry.COLUMN_ENABLED,
                        AlarmEntry.COLUMN_STOP_TEXT};
        Cursor mCursor = mDataBase.query(
                AlarmEntry.TABLE_NAME,
                alarmTableColumnForQueries,
                AlarmEntry._ID + '=' + alarmId,
                null, null, null,null);

        mCursor.moveToFirst();

        Alarm alarm;
        // An empty result makes this method return null.
        if (!mCursor.isAfterLast()) {
            alarm = cursorToAlarm(mCursor);
            alarm.setDayList(getAlarmDays(mCursor.getInt(0)));
        } else {
            alarm = null;
        }
        // make sure to close the cursor
        mCursor.close();


        return alarm;

    }


    public List<AlarmDay> getAlarmDays(int alarmId) {

        List<AlarmDay> alarmDayList = new ArrayList<>();

        final String[] alarmTableColumnForQueries =
                new String[]{AlarmDayEntry._ID,
                        AlarmDayEntry.COLUMN_DAY};

        // Selects the day rows whose alarm_id matches; no order is given, so they come back in the
        // order SQLite returns them.
        Cursor mCursor = mDataBase.query(
                AlarmDayEntry.TABLE_NAME,
                alarmTableColumnForQueries,
                AlarmDayEntry.COLUMN_ALARM_ID + '=' + alarmId,
                null,
                null,
                null,
                null);

        mCursor.moveToFirst();

        while (!mCursor.isAfterLast()) {
            AlarmDay alarmDay = cursorToAlarmDay(mCursor);
            alarmDayList.add(alarmDay);
            mCursor.moveToNext();
        }
        // make sure to close the cursor
        mCursor.close();

        return alarmDayList;
    }

    public Alarm storeAlarm(Alarm alarm) {
        // An id of -1 marks an alarm that was never stored. Otherwise the old row is deleted
        // first, so re-storing alarm 7 gives it whatever id the new insert returns.
        if (alarm.getId() != -1) {
            deleteAlarm(alarm.getId());
        }
        int alarmId;
        alarmId = insertAlarm(alarm.getName(),
                alarm.getStopCode(),
                alarm.getLineCode(),
                alarm.getStopText(),
                alarm.getHour(),
                alarm.getMinute(),
                alarm.getAmPm(),
                alarm.isEnabled()?1:0);
        alarm.setId(alarmId);
        // Each day is inserted under the new alarm id, and its own row id becomes its request
        // code. This matches cursorToAlarmDay, which reads _ID as the request code.
        for (AlarmDay alarmDay : alarm.getDayList()) {
            int requestCode;
            requestCode = insertAlarmDay(alarmId, alarmDay.getDay());
            alarmDay.setRequestCode(requestCode);
        }
        return alarm;
    }

    public void setAlarmEnabled(Alarm alarm, boolean enabled) {
        // Only the enabled column changes, stored as 1 or 0, and the same value is copied onto the
        // in-memory alarm.
        String strFilter = AlarmEntry._ID + "=" + alarm.getId();
        ContentValues args = new ContentValues();
        args.put(AlarmEntry.COLUMN_ENABLED, enabled ? 1:0);
        mDataBase.update(AlarmEntry.TABLE_NAME, args, strFilter, null);
        alarm.setEnabled(enabled);
    }


    public int insertAlarm(String name, String stopCode, String lineCode, String stopText, int hour, int minute, int amPm, int enabled) {
        ContentValues values = new ContentValues();
        values.put(AlarmEntry.COLUMN_NAME, name);
        values.put(AlarmEntry.COLUMN_HOUR, hour);
        values.put(AlarmEntry.COLUMN_MINUTE, minute);
        values.put(AlarmEntry.COLUMN_AM_PM, amPm);
        values.put(AlarmEntry.COLUMN_ENABLED, enabled);
        values.put(AlarmEntry.COLUMN_STOP_CODE, stopCode);
        values.put(AlarmEntry.COLUMN_LINE_CODE, lineCode);
        values.put(AlarmEntry.COLUMN_STOP_TEXT, stopText);

        long insertId = mDataBase.insert(AlarmEntry.TABLE_NAME, null,
                values);
        // The long row id from insert is narrowed to an int by Util.safeLongToInt.
        return Util.safeLongToInt(insertId);
    }

    private int insertAlarmDay(int alarmId, int day) {
        ContentValues values = new ContentValues();
        values.put(AlarmDayEntry.COLUMN_ALARM_ID, alarmId);
        values.put(AlarmDayEntry.COLUMN_DAY, day);

        long insertId = mDataBase.insert(AlarmDayEntry.TABLE_NAME, null,
                values);
        return Util.safeLongToInt(insertId);
    }

    public void deleteAlarm(int id) {
        System.out.println("Comment deleted with id: " + id);
        // Only the alarm row is deleted here; its day rows depend on the cascade clause in
        // AlarmDayEntry.
        mDataBase.delete(AlarmEntry.TABLE_NAME,
                AlarmEntry._ID + " = " + id, null);

    }

    private AlarmDay cursorToAlarmDay(Cursor cursor) {
        AlarmDay alarmDay = new AlarmDay();
        // Column 0 is the day row's _ID, so a day's request code is its row id.
        alarmDay.setRequestCode(cursor.getInt(0));
        alarmDay.setDay(cursor.getInt(1));
        return alarmDay;
    }

    private Alarm cursorToAlarm(Cursor cursor) {
        final String[] alarmTableColumnForQueries =
                new String[]{AlarmEntry._ID,
                        AlarmEntry.COLUMN_NAME,
                        AlarmEntry.COLUMN_HOUR,
                        AlarmEntry.COLUMN_MINUTE,
                        AlarmEntry.COLUMN_AM_PM,
                        AlarmEntry.COLUMN_STOP_CODE,
                        AlarmEntry.COLUMN_LINE_CODE,
                        AlarmEntry.COLUMN_ENABLED,
                        AlarmEntry.COLUMN_STOP_TEXT};
        Alarm alarm = new Alarm();
        alarm.setId(cursor.getInt(0));
        alarm.setName(cursor.getString(1));
        alarm.setHour(cursor.getInt(2));
        alarm.setMinute(cursor.getInt(3));
        alarm.setAmPm(cursor.getInt(4));
        alarm.setStopCode(cursor.getString(5));
        alarm.setLineCode(cursor.getString(6));
        // Only a stored 1 counts as enabled; any other value reads as false.
        alarm.setEnabled(cursor.getInt(7) == 1);
        alarm.setStopText(cursor.getString(8));
        return alarm;
    }
}
