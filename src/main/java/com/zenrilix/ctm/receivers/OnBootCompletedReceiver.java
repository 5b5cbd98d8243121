/*
 * Reschedules saved alarms after the device boots, since AlarmManager registrations do not survive
 * a restart. restoreAlarms opens AlarmsDataSource, loads every stored alarm and hands the enabled
 * ones to AlarmUtils.setAlarm, then closes the source. Disabled alarms stay stored but
 * unscheduled.
 */
package com.zenrilix.ctm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrilix.ctm.db.AlarmsDataSource;
import com.zenrilix.ctm.model.Alarm;
import com.zenrilix.ctm.utils.AlarmUtils;

import java.util.List;

public class OnBootCompletedReceiver extends BroadcastReceiver {
    private static final String TAG = OnBootCompletedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "CRTM BOOT COMPLETED");
        restoreAlarms(context);
    }

    private void restoreAlarms(Context context) {
        AlarmsDataSource mAlarmsDataSource = new AlarmsDataSource(context);
        // open must run before getAlarms, and close at the end releases the source once the loop
        // is done.
        mAlarmsDataSource.open();
        List<Alarm> mAlarmList = mAlarmsDataSource.getAlarms();
        Log.d(TAG, "ALARM LIST SIZE: " + mAlarmList.size());
        for(Alarm alarm : mAlarmList) {
            Log.d(TAG, "ALARM: " + alarm.getName() + " ENABLED: " + alarm.isEnabled());
            if (alarm.isEnabled()) {
                AlarmUtils.setAlarm(context, alarm);
            }
        }
        mAlarmsDataSource.close();
    }
}
