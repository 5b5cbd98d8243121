/*
 * Customises the AR manager's message and button colours and two of its behaviours. Its action
 * handler closes the AR activity for one view selection and passes everything else to the base
 * class. Its resume hook starts BannerActivity on every resume except one that follows the static
 * primeraVez flag being true. That flag is shared by all instances and is set by the action
 * handler and cleared on resume. MainActivity's own flag is set on pause and before finishing.
 */
package com.zenrilix.ctm.ar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.LinearLayout;

import com.belsanex.arcore.ar.VisionARActivity;
import com.belsanex.arcore.ar.VisionARManager;
import com.belsanex.arcore.ar.VisionCameraView;
import com.belsanex.arcore.ar.view.VisionMenuLayout;
import com.belsanex.arcore.model.VisionAction;
import com.belsanex.arcore.utils.VisionSensorManager;
import com.zenrilix.ctm.BannerActivity;
import com.zenrilix.ctm.MainActivity;

public class MyARManager extends VisionARManager {
	
	
	/**
	 * When true, the next resume skips the banner and clears the flag.
	 */
	public static boolean primeraVez=true;
	private final int MYACTION1=1;
	private final int MYACTION2=MYACTION1+1;
	private final int MYACTION3=MYACTION1+2;
	
	public MyARManager() {
        // The alpha of 187 makes the message background a translucent grey.
        messageColor = Color.argb(187, 219, 219, 219);
		messageTextColor = Color.argb(255, 196, 0, 23);
		poiListTitleTextColor = Color.argb(255, 196, 0, 23);
		buttonTextColor = Color.argb(255, 196, 0, 23);

		
	}
	

	@Override
	protected boolean doAction(VisionAction action, int relX, LinearLayout contenedor, boolean horizontal, boolean actionsOnTop, int actualLayer, VisionCameraView camera, VisionARActivity activity) {
		boolean noexit=true;
		switch (action.action) {

			// relX is mapped through verticalViews or horizontalViews, depending on the device's
			// orientation. Index 5 finishes the activity and breaks out, so noexit stays true. Any
			// other index marks the next resume as banner-free and falls through to the base
			// handling.
			case MYACTION1: {
				int index;
				Boolean vertical=VisionSensorManager.isVertical();
				if (vertical) {
					index=verticalViews[relX];
				} else {
					index=horizontalViews[relX];
				}
				if (index==5) {
					MainActivity.primeraVez=true;
					activity.finish();
					break;
				}
				primeraVez = true;
			}
			// other views fall through to the default handling

			default: {
				noexit=super.doAction(action, relX, contenedor, horizontal, actionsOnTop, actualLayer, camera, activity);
				break;
			}
		}
		return noexit;
	}

	@Override
	public boolean canBeTeleported() {
		return super.canBeTeleported();
	}

	@Override
	public boolean onAndroidMenu(VisionMenuLayout menuView, Activity activity, VisionCameraView camera) {
		return super.onAndroidMenu(menuView, activity, camera);
	}

	@Override
	public void updateMessage(VisionARActivity activity, int totalPois) {
		super.updateMessage(activity, totalPois);
		
	}

	@Override
	public void onVisionARViewResume(Activity activity) {
		super.onVisionARViewResume(activity);

		// After the first resume, each later resume starts BannerActivity.
		if(!primeraVez) {
			Intent i = new Intent(activity.getApplicationContext(),
					BannerActivity.class);
			activity.startActivity(i);
		} else {
			primeraVez=false;
		}
	}

	@Override
	public void onVisionARViewPause(Activity activity) {
		// MainActivity's flag is set before the base pause runs.
		MainActivity.primeraVez=true;
		super.onVisionARViewPause(activity);

	}

}
