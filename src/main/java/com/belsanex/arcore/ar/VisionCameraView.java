package com.belsanex.arcore.ar;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Where the camera picture goes behind the POIs. The picture itself is the device's part; this
 * view stands in for it with a plain dark area.
 */
public class VisionCameraView extends View {
	public VisionCameraView(Context ctx) {
		super(ctx);
		setBackgroundColor(Color.rgb(0x30, 0x38, 0x40));
	}
}
