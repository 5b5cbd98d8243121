/*
 * Turns a fired alarm broadcast into a user alert. onReceive reads the name, stop, line, text and
 * request code that AlarmUtils put on the broadcast. When MainActivity reports the app in the
 * foreground, showDialog opens AlarmDialogActivity. Otherwise a notification is posted, and
 * tapping it sends SplashActivity.ACTION_SHOW_STOP with the stop and line codes. The EXTRA_ keys
 * are shared by the scheduling intent, this receiver and the activities it opens.
 */
package com.zenrilix.ctm.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.crtm.mitransporte.R;
import com.zenrilix.ctm.AlarmDialogActivity;
import com.zenrilix.ctm.MainActivity;
import com.zenrilix.ctm.SplashActivity;

public class AlarmReceiver  extends BroadcastReceiver {
    /**
     * AlarmUtils writes these same key strings, so renaming one here breaks the round trip unless
     * both sides change.
     */
    public static final String EXTRA_ALARM_NAME = "extra_alarm_name";
    public static final String EXTRA_COD_STOP = "extra_cod_stop";
    public static final String EXTRA_COD_LINE = "extra_cod_line";
    public static final String EXTRA_COD_TEXT = "extra_cod_text";
    public static final String EXTRA_REQUEST_CODE = "extra_request_code";

    @Override
    public void onReceive(Context context, Intent intent) {
        String alarmName = intent.getStringExtra(EXTRA_ALARM_NAME);
        String codStop = intent.getStringExtra(EXTRA_COD_STOP);
        String codLine = intent.getStringExtra(EXTRA_COD_LINE);
        String stopText = intent.getStringExtra(EXTRA_COD_TEXT);
        // The value is -1 when the extra is absent, and it then serves as both the PendingIntent
        // request code and the notification id.
        int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, -1);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent mNotificactionIntent = new Intent(SplashActivity.ACTION_SHOW_STOP);
        mNotificactionIntent.putExtra(EXTRA_COD_STOP, codStop);
        mNotificactionIntent.putExtra(EXTRA_COD_LINE, codLine);
        // Each alarm day has its own request code, so each day gets a separate PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of one already held under that code.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCode, mNotificactionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
            .setSound(alarmSound)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(context.getString(R.string.alarmas_notificacion_titulo))
            .setContentText(stopText)
            .setContentIntent(resultPendingIntent)
            .setAutoCancel(true);
        // In the foreground the built notification is discarded and only the dialog appears.
        if (MainActivity.isAppOnForeground()) {
             showDialog(context, alarmName, codStop, codLine);
        } else {
            // Using requestCode as the notification id makes a later weekly firing for the same
            // day replace its earlier notification instead of adding another.
            notificationManager.notify(requestCode, mBuilder.build());
        }
    }

    private void showDialog(Context context, String alarmName, String codStop, String codLine) {
        Intent dialogIntent = new Intent(AlarmDialogActivity.ACTION_SHOW_ALARM_DIALOG);
        // NEW_TASK is required here because a receiver's Context is not an Activity.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        dialogIntent.putExtra(EXTRA_ALARM_NAME, alarmName);
        dialogIntent.putExtra(EXTRA_COD_STOP, codStop);
        dialogIntent.putExtra(EXTRA_COD_LINE, codLine);
        context.startActivity(dialogIntent);
    }
}
