/*
 * Feeds a spinner with the lines that serve one stop, each row showing the line description and an
 * icon. The public constructor asks MyModelManager for the stop's lines and hands them to the
 * private one, which also reads the model's mode list. BaseAdapter's drop-down view falls back to
 * getView, so the closed spinner and its open list use the same row layout.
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

import com.crtm.mitransporte.R;
import com.belsanex.arcore.VisionCore;
import com.zenrilix.ctm.ar.MyModelManager;
import com.zenrilix.ctm.model.Line;
import com.zenrilix.ctm.model.Mode;
import com.zenrilix.ctm.model.Stop;

import java.util.List;

public class LinesSpinnerAdapter extends BaseAdapter {

    private final static String TAG = LinesSpinnerAdapter.class.getSimpleName();

    private List<Mode> mModes;
    private Context mContext;
    private List<Line> mItems;
    private Stop mStop;

    /**
     * Only the Stop constructor below calls this one; the line list is kept by reference.
     */
    private LinesSpinnerAdapter(Context context, List<Line> items) {
        this.mModes = ((MyModelManager) VisionCore.core.model).modes;
        this.mContext = context;
        this.mItems = items;
    }

    public LinesSpinnerAdapter(Context context, Stop stop) {
        this(context, ((MyModelManager) VisionCore.core.model).findLinesByStop(stop));
        mStop = stop;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = LayoutInflater.from(mContext);

        // No holder is used, so the text and icon views are looked up again on each call, whether
        // the row is new or recycled.
        if (convertView == null) {
            convertView = vi.inflate(R.layout.my_spinner_textview2, null);
        }

        Line l = mItems.get(position);
        TextView t = (TextView) convertView.findViewById(R.id.texto);
        t.setText(mItems.get(position).getDescription());
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        Log.d(TAG, "CODLINE: " + l.getCodLine());

        int res = 0;

        // The drawable is named as in AlarmAdapter: fixed names for three mode codes, otherwise
        // "icon_" plus the lowercased line code. getCodMode must hold a decimal integer or
        // parseInt throws.
        switch (Integer.parseInt(l.getCodMode())) {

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
                res = mContext.getResources().getIdentifier("icon_" + l.getCodLine().toLowerCase(), "drawable", mContext.getPackageName());
                break;
        }

        // getIdentifier returns 0 for a missing drawable. In that case the icon is hidden, so a
        // recycled row does not keep the previous line's icon.
        if (res > 0) {
            icon.setBackgroundResource(res);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Line getItem(int position) {
        return mItems.get(position);
    }

    /**
     * The position doubles as the id, so ids shift when lines are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
