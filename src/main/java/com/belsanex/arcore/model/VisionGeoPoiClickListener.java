package com.belsanex.arcore.model;

import android.app.Activity;

/**
 * Told when a POI of the augmented reality screen is clicked. act is that screen.
 */
public interface VisionGeoPoiClickListener {
	void onVisionGeoPoiClick(VisionGeoPoi poi, Activity act);
}
