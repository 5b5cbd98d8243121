/*
 * A full-screen RelativeLayout form for creating or editing an alarm at one stop, where the user
 * picks a line from the stop's lines, a name, a time and weekdays. The constructors inflate the
 * layout, label it through Language and wire the clicks, and setAlarm optionally loads an existing
 * alarm into the controls. The time TextView is the shared state between the picker callback,
 * setAlarm and saveAlarm, which splits it on ":". Save, delete and back are reported through the
 * public Event fields, and each is skipped when that field is null.
 */
package com.zenrilix.ctm;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.crtm.mitransporte.R;
import com.zenrilix.ctm.adapters.LinesSpinnerAdapter;
import com.zenrilix.ctm.dialog.AlarmTimePickerDialog;
import com.zenrilix.ctm.model.Alarm;
import com.zenrilix.ctm.model.AlarmDay;
import com.zenrilix.ctm.model.Line;
import com.zenrilix.ctm.model.Stop;
import com.zenrilix.ctm.utils.AlarmUtils;
import com.zenrilix.ctm.utils.Event;
import com.zenrilix.ctm.utils.Language;

import java.util.ArrayList;
import java.util.List;

public class AddAlarmaView extends RelativeLayout implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {

    private static final String TAG = AddAlarmaView.class.getSimpleName();

    private View mView;
    private TextView mTextViewTitle;
    private Button mButtonBack;

    /**
     * Parallel by index with mToggleTextIds and mToggleButtons; setAlarm depends on this order
     * when it maps stored day values to toggles.
     */
    private int[] mToggleIds = new int[] {
            R.id.togglebutton_day0,
            R.id.togglebutton_day1,
            R.id.togglebutton_day2,
            R.id.togglebutton_day3,
            R.id.togglebutton_day4,
            R.id.togglebutton_day5,
            R.id.togglebutton_day6,
    };

    private String[] mToggleTextIds = new String[] {
            "alarmas.lunes",
            "alarmas.martes",
            "alarmas.miercoles",
            "alarmas.jueves",
            "alarmas.viernes",
            "alarmas.sabado",
            "alarmas.domingo",
    };

    /**
     * Sized from mToggleIds so the three arrays keep the same length; loadViews fills the slots.
     */
    private ToggleButton[] mToggleButtons = new ToggleButton[mToggleIds.length];
    private Spinner mSpinnerLines;
    private EditText mTextViewName;
    private TextView mTextViewTime;
    private Button mButtonDelete;
    private Button mButtonSave;

    private Stop mStop;
    private Alarm mAlarm;

    private Context mContext;

    /**
     * Optional listeners set by the owner; the form does no persistence of its own except the
     * AlarmUtils.deleteAlarm call in saveAlarm.
     */
    public Event deleteAlarm;
    public Event saveAlarm;
    public Event back;

    public AddAlarmaView(Context context, AttributeSet attrs, Stop stop) {
        super(context, attrs);

        LayoutInflater li = LayoutInflater.from(context);

        mContext = context;

        mView = li.inflate(R.layout.view_add_alarma, this);

        // mStop must be assigned before loadViews, because loadViews builds the spinner adapter
        // from it.
        mStop = stop;

        loadViews();

        // Consume touches so they don't reach the views underneath
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public AddAlarmaView(Context context, Stop stop) {
        super(context);

        LayoutInflater li = LayoutInflater.from(context);

        mContext = context;

        mView = li.inflate(R.layout.view_add_alarma, this);

        mStop = stop;

        loadViews();

        // Consume touches so they don't reach the views underneath
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void loadViews() {
        mTextViewTitle = (TextView) mView.findViewById(R.id.title);
        mButtonBack = (Button) mView.findViewById(R.id.boton_back);
        mSpinnerLines = (Spinner) mView.findViewById(R.id.spinner_stops);
        mTextViewName = (EditText) mView.findViewById(R.id.edittext_nombre_alarma);
        mTextViewTime = (TextView) mView.findViewById(R.id.textview_hora_alarm);
        mButtonDelete = (Button) mView.findViewById(R.id.boton_eliminar);
        mButtonSave = (Button) mView.findViewById(R.id.boton_guardar);

        mTextViewTitle.setText(Language.getString("favoritos.alarmas"));

        mButtonBack.setText(Language.getString("actionbar.atras"));
        mButtonBack.setOnClickListener(this);

        for (int x = 0; x < mToggleButtons.length; x++) {
            mToggleButtons[x] = (ToggleButton) mView.findViewById(mToggleIds[x]);
            mToggleButtons[x].setText(Language.getString(mToggleTextIds[x]));
            mToggleButtons[x].setTextOn(Language.getString(mToggleTextIds[x]));
            mToggleButtons[x].setTextOff(Language.getString(mToggleTextIds[x]));
        }

        ((TextView) mView.findViewById(R.id.textview_name_title)).setText(Language.getString("alarmas.nombre"));
        ((TextView) mView.findViewById(R.id.textview_time_title)).setText(Language.getString("alarmas.hora"));
        ((TextView) mView.findViewById(R.id.textview_weekday_title)).setText(Language.getString("alarmas.dias"));
        mButtonSave.setText(Language.getString("favoritos.guardar"));
        mButtonDelete.setText(Language.getString("alarmas.eliminar"));
        // Delete starts disabled with the disabled background; setAlarm enables it only when it
        // receives a non-null alarm.
        mButtonDelete.setEnabled(false);
        mButtonDelete.setBackgroundResource(R.drawable.bt_save_delete_disabled);

        mSpinnerLines.setAdapter(new LinesSpinnerAdapter(getContext(), mStop));

        mTextViewTime.setOnClickListener(this);
        mButtonDelete.setOnClickListener(this);
        mButtonSave.setOnClickListener(this);
    }

    /**
     * Passing null leaves the form in its new-alarm state, so a later save creates a new Alarm.
     */
    public void setAlarm(Alarm alarm) {
        mAlarm = alarm;

        if (mAlarm != null) {

            // No break, so if several lines share the code, the last match stays selected; with no
            // match, the spinner keeps its current selection.
            for (int x = 0; x < mSpinnerLines.getAdapter().getCount(); x++) {
                Line line = ((LinesSpinnerAdapter) mSpinnerLines.getAdapter()).getItem(x);

                if (line.getCodLine().equals(mAlarm.getLineCode())) {
                    mSpinnerLines.setSelection(x);
                }
            }

            mTextViewName.setText(mAlarm.getName());
            // Only the minute is zero-padded, e.g. hour 7 and minute 5 give "7:05", the format
            // that saveAlarm later splits.
            mTextViewTime.setText(mAlarm.getHour() + ":" + (mAlarm.getMinute() < 10 ? "0" + mAlarm.getMinute() : String.valueOf(mAlarm.getMinute())));

            int day;

            // Stored days start at 2 for Monday; anything lower maps to Sunday (last toggle)
            for (AlarmDay alarmDay : mAlarm.getDayList()) {
                // Day 3 gives index 1 and day 8 gives index 6; day 1 gives -1 and goes to the last
                // toggle. A value above 8 would index past the array.
                day = alarmDay.getDay() - 2;

                if (day < 0) {
                    mToggleButtons[6].setChecked(true);
                } else {
                    mToggleButtons[day].setChecked(true);
                }
            }

            // Delete becomes usable only here, so deleteAlarm receives a non-null mAlarm when
            // triggered by the button.
            mButtonDelete.setEnabled(true);
            mButtonDelete.setBackgroundResource(R.drawable.boton_buscar);

        }
    }

    @Override
    public void onClick(View v) {
        // Each control is matched by identity; the checks are independent, but a view matches at
        // most one of them.
        if (v == mTextViewTime) {
            showTimePickerDialog();
        }

        if (v == mButtonDelete) {
            deleteAlarm();
        }

        if (v == mButtonSave) {
            saveAlarm();
        }

        if (v == mButtonBack) {
            if (back != null) back.onEvent(mStop);
        }
    }

    private void saveAlarm() {
        List<AlarmDay> alarmDayList = new ArrayList<AlarmDay>();
        AlarmDay alarmDay;

        // Each checked toggle's tag must hold an integer string; otherwise parseInt throws.
        for (ToggleButton toggleButton : mToggleButtons) {
            if (toggleButton.isChecked()) {
                alarmDay = new AlarmDay();
                alarmDay.setDay(Integer.parseInt((String) toggleButton.getTag()));
                alarmDayList.add(alarmDay);
            }
        }

        // Rejects with a toast when no day is checked or the time text is empty; nothing is
        // changed or reported in that case.
        if (alarmDayList.size() < 1
                || mTextViewTime.getText().toString().isEmpty()
                || mTextViewTime.getText().toString().isEmpty()
                ) {
            Toast.makeText(getContext(), Language.getString("alarmas.faltan_campos"), Toast.LENGTH_SHORT).show();
            return;
        }

        boolean newAlarm = false;

        // A new alarm gets id -1. An existing one is first passed to AlarmUtils.deleteAlarm, then
        // the same object is overwritten and reported.
        if (mAlarm == null) {
            mAlarm = new Alarm();
            mAlarm.setId(-1);
            newAlarm = true;
        } else {
            AlarmUtils.deleteAlarm(mContext, mAlarm);
        }

        // The time text must be "H:MM", as written by onTimeSet or setAlarm; "7:05" gives hour 7
        // and minute 5, since Integer.valueOf("05") is 5.
        Line line = ((LinesSpinnerAdapter) mSpinnerLines.getAdapter()).getItem(mSpinnerLines.getSelectedItemPosition());
        String[] hourAndMinute = mTextViewTime.getText().toString().split(":");

        mAlarm.setName(mTextViewName.getText().toString());
        mAlarm.setHour(Integer.valueOf(hourAndMinute[0]));
        mAlarm.setMinute(Integer.valueOf(hourAndMinute[1]));
        mAlarm.setAmPm(0);
        mAlarm.setStopCode(mStop.getCodStop());
        mAlarm.setLineCode(line.getCodLine());
        mAlarm.setStopText(line.getDescription());

        // New alarms start enabled; edited alarms keep their previous enabled flag, as both
        // remaining branches just reassign it.
        if (newAlarm) {
            mAlarm.setEnabled(true);
        } else if (mAlarm.isEnabled()) {
            mAlarm.setEnabled(true);
        } else {
            mAlarm.setEnabled(false);
        }
        mAlarm.setDayList(alarmDayList);

        // The toast is shown even when no saveAlarm listener is set, so the message does not
        // confirm that anything was stored.
        if (saveAlarm != null) saveAlarm.onEvent(mAlarm);
        if (newAlarm) {
            Toast.makeText(getContext(), Language.getString("alarmas.guardada"), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), Language.getString("alarmas.actualizada"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Triggered from an unset form, mAlarm would be null; the delete button's enabled state
     * prevents this through the click path.
     */
    private void deleteAlarm() {
        if (deleteAlarm != null) deleteAlarm.onEvent(mAlarm);
        Toast.makeText(getContext(), Language.getString("alarmas.borrada"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the part of the short code before the first "_", a dash and the name, e.g. "123_4"
     * and "Sol" give "123 - Sol"; a null stop gives "".
     */
    private String getStopLineAndName(Stop stop) {
        String retorno = "";

        if (stop == null) {
            return retorno;
        }

        retorno = stop.getShortCodStop().split("_")[0] + " - " + stop.getName();

        return retorno;
    }

    public void showTimePickerDialog() {
        AlarmTimePickerDialog alarmDialog = new AlarmTimePickerDialog(getContext(), this);
        alarmDialog.show();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // hourOfDay is 0 to 23, and minutes below 10 are padded, so 9 and 5 give "9:05", which
        // saveAlarm splits back into 9 and 5.
        mTextViewTime.setText(hourOfDay + ":" + (minute < 10 ? "0" + minute : minute));
    }

    /**
     * Behaves like the back button, reporting the stop to the back listener when one is set.
     */
    public void onBackPressed() {
        if (back != null) back.onEvent(mStop);
    }

}
