package com.belsanex.arcore.model;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.belsanex.arcore.VisionCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The data behind the augmented reality screen: its categories and the POIs near the device.
 * The POIs it builds report their clicks to the manager, which hands them on to the listener set
 * with setVisionGeoPoiClickListener.
 */
public abstract class VisionModelManager implements VisionGeoPoiClickListener {

	public List<VisionGeoPoi> pois = new ArrayList<VisionGeoPoi>();
	public boolean loadingPois = false;

	private VisionGeoPoiClickListener clickListener;

	/**
	 * Loads the categories. The POIs depend on the device location, so the screen loads them when
	 * it opens.
	 */
	public void loadData(Context ctx) {
		loadCategories(ctx, null);
	}

	public abstract void loadCategories(Context ctx, String url);

	/**
	 * Rebuilds pois around the current location; with update, also works out their distances.
	 */
	public abstract void loadPois(Context ctx, String url, boolean update);

	/**
	 * True when the screen must load the POIs again whenever the location changes.
	 */
	public boolean getLoadPoisContinouosly() {
		return false;
	}

	/**
	 * Sets each POI's distance from the current location and keeps the nearest ones, nearest
	 * first, up to the configured number.
	 */
	protected void updateNearestPois(Context ctx) {
		Location loc = getLocation();
		if (loc == null) {
			return;
		}
		List<VisionGeoPoi> nearest = new ArrayList<VisionGeoPoi>(pois);
		for (VisionGeoPoi poi : nearest) {
			float[] results = new float[1];
			Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), poi.getLatitude(), poi.getLongitude(), results);
			poi.setDistance(results[0]);
		}
		Collections.sort(nearest, new Comparator<VisionGeoPoi>() {
			@Override
			public int compare(VisionGeoPoi a, VisionGeoPoi b) {
				return Double.compare(a.getDistance(), b.getDistance());
			}
		});
		int max = VisionCore.core.configuration.getMaxPoisToShow();
		if (nearest.size() > max) {
			nearest = new ArrayList<VisionGeoPoi>(nearest.subList(0, max));
		}
		pois = nearest;
	}

	/**
	 * The device's last known location, from GPS or else from the network, or null.
	 */
	public Location getLocation() {
		LocationManager lm = (LocationManager) VisionCore.core.appContext.getSystemService(Context.LOCATION_SERVICE);
		Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return gps != null ? gps : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Replaces the listener told of POI clicks.
	 */
	public void setVisionGeoPoiClickListener(VisionGeoPoiClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public void onVisionGeoPoiClick(VisionGeoPoi poi, Activity act) {
		if (clickListener != null) {
			clickListener.onVisionGeoPoiClick(poi, act);
		}
	}
}
