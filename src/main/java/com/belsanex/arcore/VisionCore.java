package com.belsanex.arcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belsanex.arcore.ar.VisionARActivity;
import com.belsanex.arcore.ar.VisionARManager;
import com.belsanex.arcore.model.VisionCategory;
import com.belsanex.arcore.model.VisionModelManager;

import java.util.Vector;

/**
 * The augmented reality core, one per process. The application replaces ar, model and
 * configuration with its own right after building it, so the constructor only records the
 * application and makes itself the current core.
 */
public class VisionCore {

	public static VisionCore core;

	public Context appContext;
	public String appPackageName;
	public VisionARManager ar;
	public VisionModelManager model;
	public VisionConfiguration configuration;

	private final Vector<VisionCategory> categories = new Vector<VisionCategory>();

	/**
	 * @param debug accepted for compatibility; the core writes no debug output of its own.
	 */
	public VisionCore(Context ctx, boolean debug) {
		appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		appPackageName = appContext.getPackageName();
		core = this;
	}

	/**
	 * Loads the model's data. Runs on the caller's thread, which should not be the UI thread.
	 */
	public static void loadData(Context ctx) {
		core.model.loadData(ctx);
	}

	/**
	 * The categories of the current core's POIs, filled by the model's loadCategories.
	 */
	public static Vector<VisionCategory> getCategories() {
		return core.categories;
	}

	/**
	 * Opens the augmented reality screen over the given activity.
	 */
	public static void startAR(Activity activity) {
		activity.startActivity(new Intent(activity, VisionARActivity.class));
	}
}
