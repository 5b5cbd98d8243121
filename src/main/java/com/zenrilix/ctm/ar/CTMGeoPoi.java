/*
 * Shows a transit stop as an augmented-reality point of interest in two forms: a list row built
 * entirely in code, and an info panel inflated from a layout. The list row shows a small category
 * icon, the title and the distance. The info panel finds the stop's mode by its position in the
 * model manager's mode list and uses that position to choose an icon and a title format. The stop
 * must be set through setStop before drawInfoPanel runs, because the panel reads its mode code,
 * name and stop code.
 */
package com.zenrilix.ctm.ar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crtm.mitransporte.R;
import com.belsanex.arcore.VisionCore;
import com.belsanex.arcore.model.VisionCategory;
import com.belsanex.arcore.model.VisionGeoPoi;
import com.belsanex.arcore.utils.VisionUtils;
import com.zenrilix.ctm.model.Mode;
import com.zenrilix.ctm.model.Stop;

import java.util.List;
import java.util.Vector;

public class CTMGeoPoi extends VisionGeoPoi {
	/**
	 * Read only by drawInfoPanel; null until setStop is called.
	 */
	private Stop stop; 
		
	@Override
	public View drawListItem(Context ctx, View convertView) {
		
		// The recycled view convertView is never reused, so every call builds a new row. The outer
		// layout pads and colours one horizontal row.
		View vista = new LinearLayout(ctx);
		AbsListView.LayoutParams listparams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		vista.setLayoutParams(listparams);
		vista.setPadding(
				VisionUtils.scalePixels(3),  
				VisionUtils.scalePixels(3), 
				VisionUtils.scalePixels(3), 
				VisionUtils.scalePixels(3));
		vista.setBackgroundColor(VisionCore.core.ar.backgroundColor);

		// Inner row with 10 scaled pixels of padding on the left and 30 on the right; its children
		// are centred vertically.
		LinearLayout lay=new LinearLayout(ctx);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lay.setLayoutParams(params);
		lay.setOrientation(LinearLayout.HORIZONTAL);
		lay.setPadding(
				VisionUtils.scalePixels(10),  
				0, 
				VisionUtils.scalePixels(30), 
				0);
		lay.setGravity(Gravity.CENTER_VERTICAL);
		((LinearLayout)vista).addView(lay);

		// The remove icon is added but set to GONE, so it takes no space in the row.
		ImageView remove=new ImageView(ctx);
		LinearLayout.LayoutParams params1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.setMargins(VisionUtils.scalePixels(5), 0, VisionUtils.scalePixels(5), 0);
		remove.setLayoutParams(params1);
		remove.setScaleType(ScaleType.FIT_CENTER);
		remove.setImageResource(VisionUtils.getResourceIdentifier("vision_icon_remove", "drawable"));
		remove.setVisibility(View.GONE);
		lay.addView(remove);

		ImageView miniImage=new ImageView(ctx);
		LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(VisionUtils.scalePixels(20), VisionUtils.scalePixels(20));
		miniImage.setLayoutParams(params2);
		miniImage.setScaleType(ScaleType.FIT_CENTER);
		lay.addView(miniImage);



		TextView title=new TextView(ctx);
		// A width of 0 with weight 1 gives the title all the width left over after the icons and
		// the distance.
		LinearLayout.LayoutParams params3=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
		params3.setMargins(VisionUtils.scalePixels(5), 0, VisionUtils.scalePixels(5), 0);
		title.setLayoutParams(params3);
		title.setTextColor(Color.BLACK);
		title.setTextSize(14);
		title.setMaxLines(2);
		lay.addView(title);

		TextView distancia=new TextView(ctx);
		LinearLayout.LayoutParams params4=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		distancia.setLayoutParams(params4);
		distancia.setTextSize(14);
		distancia.setTextColor(0xFF333333);
		lay.addView(distancia);

		lay.setBackgroundDrawable(getListItemBackground(ctx));

		// The title is parsed as HTML, so markup in the point's title renders as styling rather
		// than as literal tags.
		title.setText(Html.fromHtml(this.title));
		title.setTextColor(Color.BLACK);
		distancia.setText(VisionUtils.getDistanceToString(distance));
		distancia.setTextColor(Color.BLACK);

		// Use the icon of the first category that has one
		Vector<VisionCategory> cats=getCategories();
		if (cats!=null && cats.size()>0) {
			// A category without an icon, or whose icon yields a null image, is skipped and the
			// search goes on. If none yields a drawable, null is set and the image stays empty.
			// When the list is null or empty, no image is set at all.
			int i=0;
			Drawable im = null;
			while (i<cats.size() && im==null) {
				if (cats.get(i).getIcon()!=null) {
					im=cats.get(i).getIcon().getImage(ctx, true,false,true);
				}
				i++;
			}
			miniImage.setImageDrawable(im);
		}
		return vista;
	}
	
	@Override
	public View drawInfoPanel(Context ctx) {
		
		LinearLayout pop = (LinearLayout)View.inflate(ctx, R.layout.custom_info_panel, null );
		
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(VisionUtils.scalePixels(10), VisionUtils.scalePixels(20), VisionUtils.scalePixels(10), 0);
		pop.setLayoutParams(params);

		// Titulo
		TextView cabecera =(TextView)pop.findViewById(R.id.title);
		// Distancia
		TextView distance =(TextView)pop.findViewById(R.id.distance);
		ImageView cat=(ImageView)pop.findViewById(R.id.cat);
		
		LinearLayout layout=(LinearLayout)pop.findViewById(R.id.lines);

		// The mode stays 0 when no code matches, so an unmatched stop is drawn like the mode at
		// list position 0.
		int mode=0;
		// The switch below compares this list position with the MyModelManager constants, so the
		// order of the list must match those constants.
		List<Mode> modes = ((MyModelManager)VisionCore.core.model).modes;
		for (int j=0; j<modes.size(); j++) {
			if (stop.getCodMode().equals(modes.get(j).getCode())) {
				mode = j;
				break;
			}
		}
		
		distance.setText(VisionUtils.getDistanceToString(this.distance));

		// Metro, light rail and commuter rail show the name only. The three bus kinds prefix the
		// stop code, for example "1234 - Plaza". A position with no case leaves the inflated
		// layout's default icon and text.
		switch (mode) {
			case MyModelManager.METRO:
				cat.setImageResource(R.drawable.icon_metro_ar);
				cabecera.setText(stop.getName());
				break;
			case MyModelManager.EMT:
				cat.setImageResource(R.drawable.icon_emt_ar);
				cabecera.setText(stop.getCodStop() + " - " +stop.getName());
				break;
			case MyModelManager.CERCANIAS:
				cat.setImageResource(R.drawable.icon_cercanias);
				cabecera.setText(stop.getName());
				break;
			case MyModelManager.METRO_LIGERO:
				cat.setImageResource(R.drawable.icon_metro_ligero_ar);
				cabecera.setText(stop.getName());
				break;
			case MyModelManager.INTERURBANOS:
				cat.setImageResource(R.drawable.icon_interurbano_ar);
				cabecera.setText(stop.getCodStop() + " - " +stop.getName());
				break;
			case MyModelManager.URBANOS_MUNI:
				cat.setImageResource(R.drawable.icon_interurbano_otro_municipio_ar);
				cabecera.setText(stop.getCodStop() + " - " +stop.getName());
				break;

		}

		
		return pop;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}
}
