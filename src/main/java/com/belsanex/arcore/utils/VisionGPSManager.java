package com.belsanex.arcore.utils;

import android.content.Context;
import android.location.LocationManager;

/**
 * Whether the device can give a GPS location.
 */
public class VisionGPSManager {

	/**
	 * True when the GPS provider is enabled.
	 */
	public static boolean isGPSAvailable(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
