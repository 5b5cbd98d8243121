/*
 * Binds a list of Alarm objects to rows of the alarma_view layout, showing each alarm's line name
 * and icon, its time and weekdays, its name and whether it is enabled. The constructor resolves
 * one Stop from the first alarm, and getView uses that stop to look up the Line of every row
 * through the MyModelManager held in VisionCore.core.model. Tapping a row's toggle wrapper
 * schedules or cancels the alarm through AlarmUtils, updates the row in place and stores the new
 * flag through the data source on MainActivity, so a click needs the Context to be a MainActivity.
 */
package com.zenrilix.ctm.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.crtm.mitransporte.R;
import com.belsanex.arcore.VisionCore;
import com.zenrilix.ctm.MainActivity;
import com.zenrilix.ctm.ar.MyModelManager;
import com.zenrilix.ctm.model.Alarm;
import com.zenrilix.ctm.model.AlarmDay;
import com.zenrilix.ctm.model.Line;
import com.zenrilix.ctm.model.Stop;
import com.zenrilix.ctm.utils.AlarmUtils;
import com.zenrilix.ctm.utils.Language;

import java.util.List;

public class AlarmAdapter extends BaseAdapter {

    private final static String TAG = AlarmAdapter.class.getSimpleName();

    private Context mContext;
    private LayoutInflater mInflater;
    private List<Alarm> mList;
    /**
     * Stop of the first alarm in the list; it stays null when the list is null or empty, and it is
     * used to look up the line of every row, not just the first.
     */
    private Stop mStop;

    /**
     * The list is kept by reference, so later changes to it show once the adapter is notified.
     */
    public AlarmAdapter(Context context, List<Alarm> list) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.mList = list;
        if (mList != null && mList.size() > 0) {
            mStop = ((MyModelManager) VisionCore.core.model).findStopByCod(mList.get(0).getStopCode());
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Alarm getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    /**
     * Reuses convertView when given, reading its ViewHolder from the tag, and otherwise inflates a
     * new row and caches its child views. Every shown field and the click listener are then set
     * again, because a recycled row still holds the previous alarm's values.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final Alarm alarm = mList.get(position);
        // Get view for row item
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.alarma_view, null);
            holder = new ViewHolder();
            // Find all views
            holder.mWrapperToggle = (ViewGroup) convertView.findViewById(R.id.wrapper_alarm_toggle);
            holder.mImageViewLogo = (ImageView) convertView.findViewById(R.id.logo);
            holder.mTextViewLine = (TextView) convertView.findViewById(R.id.line);
            holder.mTextViewAlarmName = (TextView) convertView.findViewById(R.id.textview_nombre);
            holder.mTextViewAlarmDate = (TextView) convertView.findViewById(R.id.textview_hora_y_dia);
            holder.mTextViewAlarmStatus = (TextView) convertView.findViewById(R.id.textview_alarm_status);
            holder.mToggleButtonAlarmEnabled = (ToggleButton) convertView.findViewById(R.id.togglebutton_alarm_enabled);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (alarm != null) {
            // Fill each view
            int mode = Integer.parseInt(alarm.getStopCode().split("_")[0]);
            Line line = ((MyModelManager) VisionCore.core.model).findLineByCod(mStop, alarm.getLineCode());
            String lineName = line.getDescription();
            // mode is the integer before the first underscore of the stop code, for example 4 for
            // "4_123", and parseInt throws if that part is not a number. It is only logged, while
            // the icon below comes from the line's own mode code.
            Log.d(TAG, "MODE: " + mode);

            int res = 0;

            // Three mode codes map to one fixed drawable name each; any other mode looks up a
            // drawable named after the line, so line code "L10" looks up "icon_l10".
            switch (Integer.parseInt(line.getCodMode())) {

                case MyModelManager.COD_EMT:
                    res = mContext.getResources().getIdentifier("icon_emt", "drawable", mContext.getPackageName());
                    break;
                case MyModelManager.COD_INTERURBANOS:
                    res = mContext.getResources().getIdentifier("icon_interurbano", "drawable", mContext.getPackageName());
                    break;
                case MyModelManager.COD_URBANOS_MUNI:
                    res = mContext.getResources().getIdentifier("icon_interurbano_otro_municipio", "drawable", mContext.getPackageName());
                    break;
                default:
                    res = mContext.getResources().getIdentifier("icon_" + alarm.getLineCode().toLowerCase(), "drawable", mContext.getPackageName());
                    break;
            }

            // getIdentifier returns 0 when no drawable has that name, and then the logo background
            // is cleared, so a recycled row does not keep the previous alarm's icon.
            if (res > 0) {
                holder.mImageViewLogo.setBackgroundResource(res);
            } else {
                holder.mImageViewLogo.setBackgroundResource(0);
            }
            holder.mTextViewLine.setText(lineName);
            holder.mTextViewAlarmDate.setText(getDateString(position));
            holder.mTextViewAlarmName.setText(alarm.getName());
            holder.mTextViewAlarmStatus.setText(alarm.isEnabled() ? Language.getString("alarmas.activa") : Language.getString("alarmas.inactiva"));
            holder.mToggleButtonAlarmEnabled.setChecked(alarm.isEnabled());
            final ViewHolder holder1 = holder;
            // A new listener is set on each bind, so a recycled row acts on the alarm it now
            // shows, captured in the final local alarm, with holder1 as the final copy of its
            // holder.
            holder.mWrapperToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (alarm.isEnabled()) {
                        AlarmUtils.deleteAlarm(mContext, alarm);
                        Toast.makeText(mContext, Language.getString("alarmas.desactivada"), Toast.LENGTH_SHORT).show();
                    } else {
                        AlarmUtils.setAlarm(mContext, alarm);
                        Toast.makeText(mContext, Language.getString("alarmas.activada"), Toast.LENGTH_SHORT).show();
                    }
                    // The toggle, the status text and the stored flag are all set to the opposite
                    // of alarm.isEnabled() as read here; for an enabled alarm the toggle is
                    // unchecked, the status reads inactive and setAlarmEnabled(alarm, false) is
                    // called.
                    holder1.mToggleButtonAlarmEnabled.setChecked(!alarm.isEnabled());
                    holder1.mTextViewAlarmStatus.setText(alarm.isEnabled() ? Language.getString("alarmas.inactiva") : Language.getString("alarmas.activa"));
                    ((MainActivity) mContext).mAlarmsDataSource.setAlarmEnabled(alarm, !alarm.isEnabled());

                }
            });

        }

        return convertView;
    }

    /*
     * View holder.
     */
    private static class ViewHolder {
        /**
         * Child views of one row, found once when the row is inflated and kept in its tag.
         */
        ImageView mImageViewLogo;
        TextView mTextViewLine;
        TextView mTextViewAlarmName;
        TextView mTextViewAlarmDate;
        TextView mTextViewAlarmStatus;
        ToggleButton mToggleButtonAlarmEnabled;
        ViewGroup mWrapperToggle;
    }

    private int getModeIcon(int codMode) {
        int resIcono = R.drawable.icon_metro_ligero;
        switch (codMode) {
            case MyModelManager.COD_METRO:
                resIcono = R.drawable.icon_metro;
                break;
            case MyModelManager.COD_CERCANIAS:
                resIcono = R.drawable.icon_cercanias;
                break;
            case MyModelManager.COD_EMT:
                resIcono = R.drawable.icon_emt;
                break;
            case MyModelManager.COD_INTERURBANOS:
                resIcono = R.drawable.icon_interurbano;
                break;
            case MyModelManager.COD_URBANOS_MUNI:
                resIcono = R.drawable.icon_interurbano_otro_municipio;
                break;
        }
        return resIcono;
    }

    /**
     * Builds the hour, a colon, the minute, a dash and the weekday names. For example, hour 8,
     * minute 5 and days 2 and 4 give "8:05 - " followed by the Monday and Wednesday names joined
     * by a comma with no space.
     */
    private String getDateString(int position) {
        Alarm object = getItem(position);
        // Minutes below 10 get a leading zero, so 5 becomes "05"; the hour is not padded.
        StringBuilder sb = new StringBuilder();

        // Time
        sb.append(object.getHour() + ":" + (object.getMinute() < 10 ? "0" + object.getMinute() : String.valueOf(object.getMinute())));

        // Day (1 = Sunday ... 7 = Saturday)
        sb.append(" - ");
        // Names print in the order of the day list, each followed by a comma; a value outside the
        // seven cases adds nothing.
        for (AlarmDay day : object.getDayList()) {
            switch (day.getDay()) {
                case 2:
                    sb.append(Language.getString("alarmas.lunes") + ",");
                    break;
                case 3:
                    sb.append(Language.getString("alarmas.martes") + ",");
                    break;
                case 4:
                    sb.append(Language.getString("alarmas.miercoles") + ",");
                    break;
                case 5:
                    sb.append(Language.getString("alarmas.jueves") + ",");
                    break;
                case 6:
                    sb.append(Language.getString("alarmas.viernes") + ",");
                    break;
                case 7:
                    sb.append(Language.getString("alarmas.sabado") + ",");
                    break;
                case 1:
                    sb.append(Language.getString("alarmas.domingo") + ",");
                    break;
            }
        }
        // Drops the comma after the last day name; with no days it removes the space of " - "
        // instead, leaving for example "8:05 -".
        sb.deleteCharAt(sb.length() - 1); // remove comma

        return sb.toString();
    }

    private String getStopLineAndName(Stop stop) {
        return stop == null ? "" : stop.getShortCodStop().split("_")[0] + " - " + stop.getName();
    }
}
