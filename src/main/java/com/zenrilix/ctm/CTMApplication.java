package com.zenrilix.ctm;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the process-wide context and analytics tracker in static fields. They are assigned only in
 * onCreate, so every static helper here needs onCreate to have run first.
 */
public class CTMApplication extends Application {
	
	
	/**
	 * ======================================================
	 * 				CONST-S
	 * ======================================================
	 */
	
	public static final boolean DEBUG = true;
	
	// The following line should be changed to include the correct property id.
	private static final String PROPERTY_ID = "YOUR_GA_PROPERTY_ID";
	
	
	/* Nombre de la seccion que contiene el evento
	 * Ejemplos de secciones de la aplicacion: Texto 'Buscar parada', busqueda por proximidadd, rutas, ERBs */
	public static final String GA_CATEGORY_SECTION = "SECTION_EVENT";
	
	/* Accion que esta realizando el usuario. 
	 * Ejemplo de seccion: Buscar parada por codigo, desplegar menu de rutas, ver parada en mapa, entrar a etc.*/
	public static final String GA_ACTION_SECTION = "use_feature";
	
	/* Etiqueta para identificar la secccion completa donde ocurre el evento 
	 * o procesamiento por parte del usuario */
	public static final String GA_LABEL_BUTTON_SEARCH 	= "search_stop";
	public static final String GA_LABEL_BUTTON_LINEROUTE 	= "view_line_route";
	public static final String GA_LABEL_BUTTON_VEHICLES_LOCATION = "view_vehicles_location";
	
	/* Dimension personalizada con el codigo de la parada consultada */
	public static final int GA_CUSTOM_DIMENSION_CODSTOP = 1;
	
	/*Nombre del screen activo de la aplicación*/
	public static final String GA_SCREEN_STOP = "Stop Screen";
	public static final String GA_SCREEN_RA 	= "Augmented Reality Screen";
	public static final String GA_SCREEN_ALERTS 	= "Alerts Screen";
	
	
	/**
	 * ===========================================================
	 * END-CONST-S
	 * ===========================================================
	 */
	
	private static Context appCtx = null;
	
	private static GoogleAnalytics mGa;
	private static Tracker mTracker;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Assigned before the analytics setup so getContext already returns this application while
		// the tracker is created.
		appCtx = this;		
		initializeAnalyticsProvider();
	}
	
	public static Context getContext(){
		return appCtx;
	}
	
	private void initializeAnalyticsProvider() {
		mGa = GoogleAnalytics.getInstance(this);
		mTracker = mGa.newTracker(PROPERTY_ID);
		mTracker.enableAdvertisingIdCollection(true);
	}
	
	public static Tracker getTrackerInstance(){
	    return mTracker;
	}
	
	public static GoogleAnalytics getAnalyticsInstance(){
		return mGa;
	}
	
	public static void dispatchHits(){
		mGa.dispatchLocalHits();
	}
	
	/**
	 * The screen name is set on the tracker, not the hit, so it persists and later hits, events
	 * included, carry it until the next screen view changes it.
	 */
	public static void sendAnalyticsScreenView(String screenName){
		mTracker.setScreenName(screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Pushes queued hits right after each send instead of waiting for the periodic dispatch.
		dispatchHits();
	}
	
	/**
	 * The custom dimension goes on the builder, so only this hit carries it, e.g. index
	 * GA_CUSTOM_DIMENSION_CODSTOP = 1 with the viewed stop code.
	 */
	public static void sendAnalyticsScreenViewWithCustomDimension(String screenName, int customDimensionNumber, String customDimensionValue){
		mTracker.setScreenName(screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder()
			.setCustomDimension(customDimensionNumber, customDimensionValue)
		    .build());
		dispatchHits();
	}
	
	public static void sendAnalyticsEvent(String category, String action, String label, Long value){
		// The value is optional: null sends the event with no value field at all.
		if(value != null)
			mTracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label).setValue(value)
				.build());
		else
			mTracker.send(new HitBuilders.EventBuilder().setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build());
		dispatchHits();
	}
	
}
