package com.belsanex.arcore.ar;

import android.app.Activity;
import android.graphics.Color;
import android.widget.LinearLayout;

import com.belsanex.arcore.ar.view.VisionMenuLayout;
import com.belsanex.arcore.model.VisionAction;
import com.belsanex.arcore.utils.VisionLanguage;

/**
 * Look and hooks of the augmented reality screen. The colours are read each time the screen is
 * drawn. verticalViews and horizontalViews give, for each button of the action bar, the view it
 * opens in each orientation: 0 the camera with the POI panels, 1 the POI list.
 */
public class VisionARManager {

	public int messageColor = Color.argb(187, 0, 0, 0);
	public int messageTextColor = Color.WHITE;
	public int poiListTitleTextColor = Color.BLACK;
	public int buttonTextColor = Color.BLACK;
	public int backgroundColor = Color.WHITE;

	protected int[] verticalViews = {0, 1, 5};
	protected int[] horizontalViews = {0, 1, 5};

	/**
	 * Runs the action of the button at position relX. CHANGE_VIEW opens the view that button
	 * stands for. Returns whether the action was handled.
	 */
	protected boolean doAction(VisionAction action, int relX, LinearLayout contenedor, boolean horizontal,
			boolean actionsOnTop, int actualLayer, VisionCameraView camera, VisionARActivity activity) {
		if (action.action == VisionAction.CHANGE_VIEW) {
			int[] views = horizontal ? horizontalViews : verticalViews;
			activity.showLayer(views[relX]);
			return true;
		}
		return false;
	}

	/**
	 * Whether the user may move the point of view away from the device location.
	 */
	public boolean canBeTeleported() {
		return false;
	}

	/**
	 * Called on the menu key; returns true when the manager handled it.
	 */
	public boolean onAndroidMenu(VisionMenuLayout menuView, Activity activity, VisionCameraView camera) {
		return false;
	}

	/**
	 * Shows how many POIs are near.
	 */
	public void updateMessage(VisionARActivity activity, int totalPois) {
		activity.setMessage(VisionLanguage.getString("vision_pois", activity).replace("[n]", String.valueOf(totalPois)));
	}

	public void onVisionARViewResume(Activity activity) {
	}

	public void onVisionARViewPause(Activity activity) {
	}

	/**
	 * Prefix tried first before image resource names.
	 */
	public String getPrefixForImages() {
		return "";
	}
}
