/*
 * Names the alarms table and its columns; _ID comes from BaseColumns. AlarmsDataSource lists these
 * columns in a fixed order and reads them back by position.
 */
package com.zenrilix.ctm.db;

import android.provider.BaseColumns;

public class AlarmEntry implements BaseColumns {
    public static final String COLUMN_NAME  = "name";
    public static final String COLUMN_HOUR = "hour";
    public static final String COLUMN_MINUTE = "minute";
    public static final String COLUMN_AM_PM = "amPm";
    public static final String COLUMN_ENABLED = "enabled";
    public static final String COLUMN_STOP_CODE = "codStop";
    public static final String COLUMN_STOP_TEXT = "stopText";
    public static final String COLUMN_LINE_CODE = "codLine";

    public static final String TABLE_NAME = "alarms";
}
