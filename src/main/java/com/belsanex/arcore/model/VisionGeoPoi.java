package com.belsanex.arcore.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import java.util.Vector;

/**
 * A point of interest of the augmented reality screen. The subclass draws its list row and its
 * info panel; distance is in metres from the device, or -1 while unknown.
 */
public abstract class VisionGeoPoi {
	protected String id;
	protected String title = "";
	protected double latitude;
	protected double longitude;
	protected double distance = -1;

	private final Vector<VisionCategory> categories = new Vector<VisionCategory>();
	private VisionGeoPoiClickListener listener;

	public abstract View drawListItem(Context ctx, View convertView);

	public abstract View drawInfoPanel(Context ctx);

	/**
	 * White, light grey while pressed.
	 */
	protected Drawable getListItemBackground(Context ctx) {
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.LTGRAY));
		background.addState(new int[] {}, new ColorDrawable(Color.WHITE));
		return background;
	}

	public Vector<VisionCategory> getCategories() {
		return categories;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setVisionGeoPoiClickListener(VisionGeoPoiClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Called by the screen act when this POI is clicked.
	 */
	public void onClick(Activity act) {
		if (listener != null) {
			listener.onVisionGeoPoiClick(this, act);
		}
	}
}
