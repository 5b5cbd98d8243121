package com.belsanex.arcore.ar.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The bar of action buttons of the augmented reality screen; the menu key shows or hides it.
 */
public class VisionMenuLayout extends LinearLayout {
	public VisionMenuLayout(Context ctx) {
		super(ctx);
		setOrientation(HORIZONTAL);
	}
}
