/*
 * Names the table of day rows that belong to an alarm, and its columns. The foreign-key clause
 * ties alarm_id to the alarms table's _ID with ON DELETE CASCADE.
 */
package com.zenrilix.ctm.db;

import android.provider.BaseColumns;

public class AlarmDayEntry implements BaseColumns {
    public static final String COLUMN_DAY = "day";
    public static final String COLUMN_ALARM_ID = "alarm_id";
    public static final String TABLE_NAME = "alarm_dates";
    public static final String CONSTRAINT_FOREIGN_KEY_ALARM_ID =
            "FOREIGN KEY("+COLUMN_ALARM_ID+") REFERENCES "+ AlarmEntry.TABLE_NAME+"("+ AlarmEntry._ID+") ON DELETE CASCADE";

}
