/*
 * Shows a time-picking alert dialog and hands the chosen hour and minute to a caller-supplied
 * listener. The constructor builds the dialog right away, so the picker starts at the time of
 * construction rather than the time of show(). The caller keeps the object and calls show(),
 * possibly more than once, on the same prebuilt dialog.
 */
package com.zenrilix.ctm.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.zenrilix.ctm.utils.Language;

import java.util.Calendar;

public class AlarmTimePickerDialog {

    private Context mContext;
    private TimePickerDialog.OnTimeSetListener mOnTimeSetListener;
    private Dialog mDialog;

    public AlarmTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener onTimeSetListener) {
        this.mContext = context;
        this.mOnTimeSetListener = onTimeSetListener;
        // The dialog is created once here, so later show() calls reuse the same picker and keep
        // whatever time the user last left in it.
        this.mDialog = this.createDialog();
    }

    private Dialog createDialog() {
        Calendar mcurrentTime = Calendar.getInstance();
        // HOUR_OF_DAY gives 0 to 23 regardless of the 12/24-hour display chosen below.
        int hour = mcurrentTime.get(java.util.Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(java.util.Calendar.MINUTE);
        final TimePicker timePicker = new TimePicker(mContext);
        // Follows the device's 12/24-hour preference; the values read back from the picker are
        // still in 24-hour form.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setTitle(Language.getString("alarmas.establecer_hora"));

        // The button set in the negative slot is the one that reports the time; the button in the
        // positive slot only closes the dialog.
        dialogBuilder.setNegativeButton(Language.getString("alarmas.aceptar"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the picker's current values at click time, not the values it started with.
                mOnTimeSetListener.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            }
        })
                .setPositiveButton(Language.getString("alarmas.cancelar"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setView(timePicker);

        return dialogBuilder.create();
    }

    public void show() {
        this.mDialog.show();
    }

}
