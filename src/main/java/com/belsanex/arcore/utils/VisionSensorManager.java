package com.belsanex.arcore.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Follows the device orientation from the accelerometer while the augmented reality screen is
 * open: vertical when gravity pulls more along the screen's long side than its short side.
 */
public class VisionSensorManager {

	private static boolean vertical = true;

	private static final SensorEventListener listener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			vertical = Math.abs(event.values[1]) >= Math.abs(event.values[0]);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public static boolean isVertical() {
		return vertical;
	}

	public static void start(Context ctx) {
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			sm.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public static void stop(Context ctx) {
		((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(listener);
	}
}
