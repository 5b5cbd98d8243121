/*
 * Feeds a spinner with stops, each row showing the stop's short code and name with an icon for its
 * transport mode, and BaseAdapter reuses getView for the drop-down rows. The mode list is read
 * from MyModelManager once, at construction.
 */
package com.zenrilix.ctm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crtm.mitransporte.R;
import com.belsanex.arcore.VisionCore;
import com.zenrilix.ctm.ar.MyModelManager;
import com.zenrilix.ctm.model.Mode;
import com.zenrilix.ctm.model.Stop;

import java.util.List;

public class StopsSpinnerAdapter extends BaseAdapter {

	private List<Mode> mModes;
    private Context mContext;
    private List<Stop> mItems;

    public StopsSpinnerAdapter(Context mContext, List<Stop> items) {
        this.mModes = ((MyModelManager) VisionCore.core.model).modes;
        this.mContext = mContext;
        this.mItems = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = LayoutInflater.from(mContext);

        // The row has no holder, so the text and icon views are looked up again on each call.
        if (convertView == null) {
            convertView = vi.inflate(R.layout.my_spinner_textview2, null);
        }

        TextView t = (TextView) convertView.findViewById(R.id.texto);
        t.setText(mItems.get(position).getShortCodStop()+ " - " + mItems.get(position).getName());

        ImageView cat = (ImageView) convertView.findViewById(R.id.icon);
        // The icon follows the stop's mode by its position in mModes, as in
        // LineSearchResultAdapter; an unmatched mode code keeps index at 0, the same as the first
        // mode.
        int index = 0;
        for(int i = 0; i < mModes.size(); i++)
            if(mModes.get(i).getCode().equals(mItems.get(position).getCodMode()))
            {
                index = i;
                break;
            }

        switch (index) {
            case MyModelManager.METRO: cat.setBackgroundResource(R.drawable.icon_metro); break;
            case MyModelManager.EMT: cat.setBackgroundResource(R.drawable.icon_emt); break;
            case MyModelManager.CERCANIAS: cat.setBackgroundResource(R.drawable.icon_cercanias); break;
            case MyModelManager.METRO_LIGERO: cat.setBackgroundResource(R.drawable.icon_metro_ligero); break;
            case MyModelManager.INTERURBANOS: cat.setBackgroundResource(R.drawable.icon_interurbano); break;
            case MyModelManager.URBANOS_MUNI: cat.setBackgroundResource(R.drawable.icon_interurbano_otro_municipio); break;
        }

        return convertView;
    }

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int i){
	   return mItems.get(i);
    }

	/**
	 * The position doubles as the id, so ids shift when stops are added or removed.
	 */
	@Override
	public long getItemId(int i){
	   return i;
    }
}
