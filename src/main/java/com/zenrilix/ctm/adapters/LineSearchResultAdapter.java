/*
 * Shows search-result stops as popup list rows with the stop's short code, its name and an icon
 * for its transport mode. Row height is taken once from the parent's height and reused for each
 * new row, and the icon is picked by where the stop's mode code sits in the supplied list of
 * modes.
 */
package com.zenrilix.ctm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crtm.mitransporte.R;
import com.zenrilix.ctm.ar.MyModelManager;
import com.zenrilix.ctm.model.Mode;
import com.zenrilix.ctm.model.Stop;

import java.util.List;

public class LineSearchResultAdapter extends ArrayAdapter<Stop> {

	private int mRowHeight = 0;
	private List<Mode> mModes;
    private Context mContext;



	public LineSearchResultAdapter(Context context, int resource, List<Stop> items, List<Mode> modes) {
		super(context, resource, items);
		this.mModes = modes;
        this.mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			convertView = vi.inflate(R.layout.row_popup_list, null);

			if (mRowHeight == 0) {
				// Computed on the first inflated row so that about 7.5 rows fill the parent; a
				// parent 750 px tall gives 750 / 7.5 - 1 = 99 px per row.
				mRowHeight = (int) ((double) parent.getHeight() / 7.5) - 1;
			}

			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mRowHeight);
			convertView.setLayoutParams(lp);

			ViewHolder holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.texto);
			holder.image = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		holder.text.setText(getItem(position).getShortCodStop()+ " - " +getItem(position).getName());

		// index is the position of the stop's mode code in mModes, compared with equals; an
		// unmatched code leaves it at 0, the same as the first mode in the list. The switch then
		// compares that position, not the code, with MyModelManager's index constants.
		int index = 0;
		for(int i=0; i<mModes.size(); i++)
			if(mModes.get(i).getCode().equals(getItem(position).getCodMode()))
			{
				index = i;
				break;
			}

		switch (index) {
		case MyModelManager.METRO:
			holder.image.setBackgroundResource(R.drawable.icon_metro);
			break;
		case MyModelManager.EMT:
			holder.image.setBackgroundResource(R.drawable.icon_emt);
			break;
		case MyModelManager.CERCANIAS:
			holder.image.setBackgroundResource(R.drawable.icon_cercanias);
			break;
		case MyModelManager.METRO_LIGERO:
			holder.image.setBackgroundResource(R.drawable.icon_metro_ligero);
			break;
		case MyModelManager.INTERURBANOS:
			holder.image.setBackgroundResource(R.drawable.icon_interurbano);
			break;
		case MyModelManager.URBANOS_MUNI:
			holder.image.setBackgroundResource(R.drawable.icon_interurbano_otro_municipio);
			break;
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView text;
		ImageView image;
	}

}
