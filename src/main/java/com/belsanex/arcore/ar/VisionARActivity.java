/*
 * Builds the augmented reality screen in code: a message bar, a frame whose stacked layers are the
 * camera area, the scrolling POI panels and the POI list, and an action bar of view buttons. On
 * resume it starts the orientation sensor and location updates and loads POIs on a worker thread.
 * The result comes back to the UI thread through show, which fills the panels and the list from
 * the same shown list. On pause it stops what resume started. Colours, view buttons and hooks come
 * from VisionCore.core.ar, and data from VisionCore.core.model.
 */
package com.belsanex.arcore.ar;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belsanex.arcore.VisionCore;
import com.belsanex.arcore.ar.view.VisionMenuLayout;
import com.belsanex.arcore.model.VisionAction;
import com.belsanex.arcore.model.VisionGeoPoi;
import com.belsanex.arcore.model.VisionModelManager;
import com.belsanex.arcore.utils.VisionLanguage;
import com.belsanex.arcore.utils.VisionSensorManager;
import com.belsanex.arcore.utils.VisionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The augmented reality screen. Over the camera view it shows the info panels of the model's POIs,
 * nearest first; the list view shows their rows. A message bar on top tells how many are near and
 * the action bar below switches views. Clicking a POI hands it to the model's click listener.
 */
public class VisionARActivity extends Activity {

	/**
	 * Kept so the action bar and the menu key can hand it to the manager's doAction and
	 * onAndroidMenu.
	 */
	private VisionCameraView camera;
	private LinearLayout panels;
	private ScrollView panelsLayer;
	/**
	 * Title plus list, visible only while view 1 is selected.
	 */
	private LinearLayout listLayer;
	private ListView list;
	private TextView message;
	/**
	 * Action bar; the menu key toggles it between VISIBLE and GONE unless the manager takes the
	 * key.
	 */
	private VisionMenuLayout menu;
	/**
	 * Current view as set by showLayer, passed to doAction on each button click.
	 */
	private int actualLayer = 0;
	/**
	 * POIs behind both the panels and the list rows. List positions index into it, so it is
	 * replaced only in show, just before the adapter is notified.
	 */
	private List<VisionGeoPoi> shown = new ArrayList<VisionGeoPoi>();

	/**
	 * Reloads POIs on a location fix only when the model asks for continuous loading; by default
	 * that is off, so the screen loads once per resume.
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (VisionCore.core.model.getLoadPoisContinouosly()) {
				loadPois();
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because a window feature can't be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		VisionARManager ar = VisionCore.core.ar;

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		message = new TextView(this);
		message.setBackgroundColor(ar.messageColor);
		message.setTextColor(ar.messageTextColor);
		message.setPadding(VisionUtils.scalePixels(10), VisionUtils.scalePixels(8), VisionUtils.scalePixels(10), VisionUtils.scalePixels(8));
		root.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// A FrameLayout draws its children in order, so the camera area lies at the bottom, the
		// panels over it and the list on top.
		FrameLayout layers = new FrameLayout(this);
		camera = new VisionCameraView(this);
		layers.addView(camera);
		panels = new LinearLayout(this);
		panels.setOrientation(LinearLayout.VERTICAL);
		panelsLayer = new ScrollView(this);
		panelsLayer.addView(panels);
		layers.addView(panelsLayer);

		listLayer = new LinearLayout(this);
		listLayer.setOrientation(LinearLayout.VERTICAL);
		listLayer.setBackgroundColor(ar.backgroundColor);
		TextView title = new TextView(this);
		title.setText(VisionLanguage.getString("vision_view_1", this));
		title.setTextColor(ar.poiListTitleTextColor);
		title.setPadding(VisionUtils.scalePixels(10), VisionUtils.scalePixels(5), 0, VisionUtils.scalePixels(5));
		listLayer.addView(title);
		list = new ListView(this);
		list.setAdapter(new PoiAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				shown.get(position).onClick(VisionARActivity.this);
			}
		});
		listLayer.addView(list);
		layers.addView(listLayer);
		// Height 0 with weight 1 lets the layers take all the height left after the message bar
		// and the action bar.
		root.addView(layers, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		menu = new VisionMenuLayout(this);
		menu.setGravity(Gravity.CENTER);
		boolean horizontal = !VisionSensorManager.isVertical();
		// Labels follow the orientation at creation; with the default {0, 1, 5} they read the
		// strings vision_view_0, vision_view_1 and vision_view_5.
		int[] views = horizontal ? ar.horizontalViews : ar.verticalViews;
		for (int i = 0; i < views.length; i++) {
			// The button's position, which doAction uses as an index into the views array.
			final int relX = i;
			Button button = new Button(this);
			button.setText(VisionLanguage.getString("vision_view_" + views[i], this));
			button.setTextColor(ar.buttonTextColor);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Orientation is read again at click time, so after the device turns, the
					// button opens the entry at its position in the other orientation's array.
					VisionCore.core.ar.doAction(new VisionAction(VisionAction.CHANGE_VIEW), relX, menu,
							!VisionSensorManager.isVertical(), false, actualLayer, camera, VisionARActivity.this);
				}
			});
			menu.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		if (VisionCore.core.configuration.isAppLogoShown()) {
			ImageView logo = new ImageView(this);
			logo.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
			menu.addView(logo);
		}
		root.addView(menu);

		setContentView(root);
		// Starts on view 0, so the list stays hidden until a button selects it.
		showLayer(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		VisionCore.core.ar.onVisionARViewResume(this);
		VisionSensorManager.start(this);
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getProviders(true)) {
			// Each enabled provider reports at most once a second, and only after a move of 5
			// metres.
			lm.requestLocationUpdates(provider, 1000, 5, locationListener);
		}
		// Loads at once rather than waiting for a location update, which may be slow to come or,
		// without continuous loading, ignored.
		loadPois();
	}

	@Override
	protected void onPause() {
		// Undoes onResume, so no sensor or location callbacks arrive while the screen is hidden.
		VisionCore.core.ar.onVisionARViewPause(this);
		VisionSensorManager.stop(this);
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The manager gets the key first; the bar is toggled only if it declines, and the key
			// is consumed either way.
			if (!VisionCore.core.ar.onAndroidMenu(menu, this, camera)) {
				menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows view 0 (camera and panels) or 1 (list).
	 */
	public void showLayer(int layer) {
		actualLayer = layer;
		// Any layer other than 0 and 1, such as the default 5, hides both layers and leaves only
		// the camera area.
		panelsLayer.setVisibility(layer == 0 ? View.VISIBLE : View.GONE);
		listLayer.setVisibility(layer == 1 ? View.VISIBLE : View.GONE);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	/**
	 * Rebuilds the model's POIs off the UI thread, then shows them.
	 */
	private void loadPois() {
		final VisionModelManager model = VisionCore.core.model;
		// While a load is running this call does nothing, so location updates can't start
		// overlapping loads.
		if (model.loadingPois) {
			return;
		}
		model.loadingPois = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// With update true the model also works out the distances.
					model.loadPois(getApplicationContext(), null, true);
				} finally {
					// Cleared in finally so a failing load doesn't block later ones; the exception
					// still ends the thread before the result is posted.
					model.loadingPois = false;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The copy is taken on the UI thread, so what is shown stays fixed until
						// the next show, whatever the model later does with pois.
						show(new ArrayList<VisionGeoPoi>(model.pois));
					}
				});
			}
		}).start();
	}

	private void show(List<VisionGeoPoi> pois) {
		// Replaced before the adapter is notified, so getCount and getView see the new list.
		shown = pois;
		// Panels are rebuilt from scratch on each load, dropping the old views and their
		// listeners.
		panels.removeAllViews();
		for (final VisionGeoPoi poi : pois) {
			View panel = poi.drawInfoPanel(this);
			panel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					poi.onClick(VisionARActivity.this);
				}
			});
			panels.addView(panel);
		}
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		// For 3 POIs, the vision_pois string is shown with [n] replaced by 3.
		VisionCore.core.ar.updateMessage(this, pois.size());
	}

	/**
	 * One list row per POI in shown; a row's id is its position.
	 */
	private class PoiAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return shown.size();
		}

		@Override
		public Object getItem(int position) {
			return shown.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is handed on so the POI's drawListItem can reuse a recycled row.
			return shown.get(position).drawListItem(VisionARActivity.this, convertView);
		}
	}
}
