package com.zenrilix.ctm.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrilix.ctm.model.Alarm;
import com.zenrilix.ctm.model.AlarmDay;
import com.zenrilix.ctm.receivers.AlarmReceiver;

import java.util.Calendar;
import java.util.List;

public class AlarmUtils {
    private static final String TAG = AlarmUtils.class.getSimpleName();

    /**
     * Schedules one weekly repeating alarm per selected day. Each day's request code identifies
     * its PendingIntent.
     */
    public static void setAlarm(Context context, Alarm mAlarm) {
        List<AlarmDay> mDayList = mAlarm.getDayList();
        for (AlarmDay mAlarmDay : mDayList) {
            setAlarm(context, mAlarm.getName(),
                        mAlarm.getStopCode(), mAlarm.getLineCode(), mAlarm.getStopText(), mAlarmDay.getRequestCode(),
                        mAlarmDay.getDay(), mAlarm.getHour(), mAlarm.getMinute(), mAlarm.getAmPm());
        }
    }

    /**
     * Matching uses the action and request code only, because extras are ignored when comparing
     * intents. A bare intent therefore finds the one that was scheduled. That PendingIntent is
     * cancelled too, so a later setAlarm builds a new one carrying its extras.
     */
    public static void deleteAlarm(Context context, Alarm mAlarm) {
        AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        List<AlarmDay> mDayList = mAlarm.getDayList();
        for (AlarmDay mAlarmDay : mDayList) {
            Intent mIntent = new Intent("com.zenrilix.ctm.START_ALARM");
            PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, mAlarmDay.getRequestCode(), mIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mAlarmManager.cancel(mPendingIntent);
            mPendingIntent.cancel();
        }
    }

    private static void setAlarm(Context context, String alarmName, String codStop, String codLine,
                                    String stopText, int requestCode, int day, int hour, int minute, int amPm) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // day must be a Calendar.DAY_OF_WEEK value. Seconds and milliseconds keep the current
        // time's values.
        calendar.set(Calendar.DAY_OF_WEEK, day);
        // hour is read as 0-23.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        Long alarmTime = calendar.getTimeInMillis();
        // A time already past this week fires next week
        if (alarmTime < System.currentTimeMillis()) {
            // For example, on a Wednesday a Monday alarm resolves to this week's Monday, two days
            // past, so the first firing moves to next Monday.
            alarmTime += AlarmManager.INTERVAL_DAY * 7;
        }

        Intent alarmIntent = new Intent("com.zenrilix.ctm.START_ALARM");
        alarmIntent.putExtra(AlarmReceiver.EXTRA_ALARM_NAME, alarmName);
        alarmIntent.putExtra(AlarmReceiver.EXTRA_COD_STOP, codStop);
        alarmIntent.putExtra(AlarmReceiver.EXTRA_COD_LINE, codLine);
        alarmIntent.putExtra(AlarmReceiver.EXTRA_COD_TEXT, stopText);
        alarmIntent.putExtra(AlarmReceiver.EXTRA_REQUEST_CODE, requestCode);
        // An existing PendingIntent with the same request code takes this alarm's extras.
        PendingIntent	contentIntent = PendingIntent.getBroadcast(context, requestCode,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Repeats every 7 days at wall-clock time and wakes the device. From API 19 on, repeating
        // alarms may be delivered inexactly.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY * 7, contentIntent);
    }
}
