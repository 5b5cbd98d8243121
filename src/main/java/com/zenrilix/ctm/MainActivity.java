/*
 * Runs the main map screen: a Google map shows stop markers, office and top-up markers and KML
 * layers, while a bottom area holds one panel at a time. Each camera change starts DrawStopsTask,
 * whose onPreExecute clears layers by zoom and distance, whose doInBackground filters stops around
 * the camera target and whose onPostExecute adds markers and fills hashMarkers. Searches hand off
 * to that task through selectedPoi and showInfoView, so the stop panel opens after markers exist.
 * Route tasks draw a line's path and vehicles, refreshed every 20 seconds until removeRuta stops
 * them.
 */
package com.zenrilix.ctm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crtm.mitransporte.R;
import com.belsanex.arcore.VisionCore;
import com.belsanex.arcore.model.VisionGeoPoi;
import com.belsanex.arcore.model.VisionGeoPoiClickListener;
import com.belsanex.arcore.utils.VisionGPSManager;
import com.belsanex.arcore.utils.VisionUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zenrilix.ctm.ar.MyARManager;
import com.zenrilix.ctm.ar.MyModelManager;
import com.zenrilix.ctm.config.Configuration;
import com.zenrilix.ctm.db.AlarmsDataSource;
import com.zenrilix.ctm.model.Alarm;
import com.zenrilix.ctm.model.ConfigAppKmlInMap;
import com.zenrilix.ctm.model.Favorito;
import com.zenrilix.ctm.model.Line;
import com.zenrilix.ctm.model.LineItinerary;
import com.zenrilix.ctm.model.Mode;
import com.zenrilix.ctm.model.Office;
import com.zenrilix.ctm.model.Stop;
import com.zenrilix.ctm.model.VehicleLocation;
import com.zenrilix.ctm.utils.AlarmUtils;
import com.zenrilix.ctm.utils.DrawRutaListener;
import com.zenrilix.ctm.utils.Event;
import com.zenrilix.ctm.utils.Language;
import com.zenrilix.ctm.utils.UpdateUtils;
import com.zenrilix.ctm.ws.BannerResponse;
import com.zenrilix.ctm.ws.ConfigAppKmlsResponse;
import com.zenrilix.ctm.ws.KmlResponse;
import com.zenrilix.ctm.ws.LinesResponse;
import com.zenrilix.ctm.ws.VehicleLocationsResponse;
import com.zenrilix.ctm.ws.WebServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

/**
 * Actividad principal
 *
 */

public class MainActivity extends FragmentActivity implements OnClickListener, OnCameraChangeListener, OnInfoWindowClickListener{
	/**
	 * Vehicle markers of the route drawn from the stop panel. removeRuta, DrawRutaTask and
	 * ActualizarRutaTask empty it in place, and the marker click listener in setUpMap consumes
	 * clicks on these markers.
	 */
	private List<Marker> markersRuta;
	/**
	 * Office markers drawn by DrawStopsTask while zoom is at least 12.5. The list is null whenever
	 * none are on the map, and the info window adapter and onInfoWindowClick match markers against
	 * it.
	 */
	private List<Marker> markersOffices;
	/**
	 * Top-up point markers within EMTRadious of centerRecargas, drawn while zoom is at least 14.
	 * The list is null when none are drawn.
	 */
	private List<Marker> markersRecargas;
	/**
	 * Stays null until setUpMapIfNeeded gets it from the map fragment. Most menu actions and tasks
	 * use it without a null check, so they assume setup worked.
	 */
	private GoogleMap map;
	/**
	 * Row of map type buttons. onCameraChange shows it only while the camera is flat and north-up.
	 */
	private LinearLayout mapType;
	private TextView mapTypeMapa;
	private TextView mapTypeSatelite;
	private TextView mapTypeHibrido;
	
	/**
	 * The panel that ponerContent last placed in contentLayout, kept so quitarContent can remove
	 * exactly that view.
	 */
	private RelativeLayout tempContent;
	/**
	 * Main button menu. INVISIBLE here is how the activity marks that a panel is open: onKeyDown
	 * and FullClose both test it.
	 */
	private View menu;
	/**
	 * Bottom area that plegar_content and desplegar_content slide off and onto the screen.
	 */
	private LinearLayout content;
	private RelativeLayout contentLayout;
	private Button boton_plegar;
	private Button boton_desplegar;
	
	private Button menu_donde;
	private Button menu_localizador;
	private Button menu_selector;
	private Button menu_ra;
	private Button menu_favoritos;
	private Button menu_alertas;
	private Button menu_configuracion;
	private Button menu_ayuda;
	
	/**
	 * Static, so a value can be set before the activity exists. onResume fills it from the intent
	 * when mStop is null, passes it to the stop panel and then clears it.
	 */
	public static String mCodLine;
	/**
	 * Pending stop to open on resume; cleared right after menuParada so a later resume does not
	 * reopen it.
	 */
	public static Stop mStop;
	
	/**
	 * Intent extra keys shared with SplashActivity and BannerActivity. EXTRA_STOP carries a
	 * serialized Stop, the other two carry codes.
	 */
	public static final String EXTRA_STOP = "extra_stop";
	public static final String EXTRA_COD_LINE = "extra_cod_line";
	public static final String EXTRA_COD_STOP = "extra_cod_stop";
	
	/**
	 * Panel views: each is set while its panel is open and set back to null by its close event or
	 * by FullClose. onKeyDown checks the alarm ones to route the back key.
	 */
	private LocalizadorView vLocalizador;
	private SelectorView vSelector;
	private FavoritosView vFavoritos;
	private AlarmasView vAlarmas;
	private AddAlarmaView vAddAlarma;
	private AlertasView vAlertas;
	private ConfiguracionView vConfiguracion;
	private ParadaView vParada;
	private AyudaView vAyuda;
	
	/**
	 * Opened in onCreate and again on every onResume; the alarm screens store and delete alarms
	 * through it.
	 */
	public AlarmsDataSource mAlarmsDataSource;
	
	/**
	 * True from onResume until onStop; static so isAppOnForeground can be read without an
	 * instance.
	 */
	private static boolean sIsMainActivityOnForeground;
	
	private Dialog dialog;
	private Dialog update_dialog;
	
	/**
	 * Itinerary path polylines drawn by DrawPathTask. Static and shared, and removeAllPath removes
	 * them from the map and empties the list.
	 */
	public static List<Polyline> polylines = new ArrayList<Polyline>();
	
	public static int visibleTime = 3000;
	
	/**
	 * Camera zoom for the start position. Searches zoom to zoomPos + 2 = 17, the EMT threshold in
	 * DrawStopsTask, so every mode is eligible to draw at the searched spot.
	 */
	private final int zoomPos = 15;
	/**
	 * Zoom used by menuDonde when centring on the user.
	 */
	private final int zoomSearch = 17;
	
	/**
	 * Radii in metres, the unit of Location.distanceBetween. EMT stops and top-up points within
	 * 1000 m of the camera target are drawn, and they are re-filtered once the target moves more
	 * than 800 m from the point they were filtered around.
	 */
	private final float EMTRadious = 1000;
	private final float EMTRadiousRepaint = 800;
	/**
	 * Same scheme for the INTERURBANOS and URBANOS_MUNI modes: stops within 2500 m are drawn, and
	 * a move of more than 1800 m from the last filter centre triggers a re-filter.
	 */
	private final float InterurbanosRadious = 2500.f;
	private final float InterurbanosRadiousRepaint = 1800;

	/**
	 * True before the first resume of an instance and again after onDestroy or an AR point click.
	 * While true, onResume takes the first-time branch, which skips the banner; once false, later
	 * resumes open BannerActivity.
	 */
	public static boolean primeraVez = true;
	/**
	 * When false, the next resume that would open the banner skips it and sets this back to true,
	 * so only one banner is skipped.
	 */
	public static boolean mostrarBanner = true;
	/**
	 * True while the database update thread runs. The update check in onCreate and the banner
	 * logic in onResume both skip their work while it is set.
	 */
	public static boolean isUpdating = false;
	
	/**
	 * Hand-off from the search tasks: they set selectedPoi and showInfoView and move the camera,
	 * and DrawStopsTask.onPostExecute then opens the marker's info window and, unless
	 * dontShowStopDetail is set, the stop panel.
	 */
	private boolean showInfoView = false;
	private boolean dontShowStopDetail = false;
	private Stop selectedPoi = null;
	
	/**
	 * Created while the activity is built on the main thread, so posts through it run on that
	 * thread; the route refresh thread relies on this to start ActualizarRutaTask.
	 */
	private Handler handler = new Handler();
	/**
	 * Route vehicle refresh thread and its run flag. The thread loops while bRuta is true, and
	 * removeRuta clears the flag to end it.
	 */
	private Thread tRuta;
	private boolean bRuta;
	
	private ImageView banner;
	private String bannerUrl = "";
	private BannerResponse bannerResponse;
	
	/**
	 * Small loading bar shown while search and route tasks run, and a full-screen one shown while
	 * KML changes are applied.
	 */
	private LinearLayout layoutCargando;
	private RelativeLayout layoutCargandoFullScreen;
			
	/**
	 * Path polylines of the route drawn from the stop panel, separate from the static polylines
	 * list used by the line selector.
	 */
	private List<Polyline> polylinesRuta;
	/**
	 * Maps each stop marker to its Stop so info windows and clicks can find the stop. Entries are
	 * removed along with their markers; it is created in setUpMap, so DrawStopsTask needs the map
	 * set up first.
	 */
	private HashMap<Marker, Stop> hashMarkers;
	
	/**
	 * Layer state trio: pintar means zoom allows the layer, pintado means its markers are on the
	 * map, refresh asks the next DrawStopsTask to remove markers. refresh alone does not redraw;
	 * callers also set pintado to false.
	 */
	private boolean pintarOffices = false;
	private boolean pintadoOffices = false;
	private boolean refreshOffices = false;
	
	private boolean pintarRecargas = false;
	private boolean pintadoRecargas = false;
	private boolean refreshRecargas = false;
	/**
	 * Camera target around which top-up points were last filtered; the next pass measures the
	 * camera move from here.
	 */
	private LatLng centerRecargas;
	
	/**
	 * Set by the KML check thread in onCreate and consumed by the next
	 * DrawStopsTask.onPostExecute, which reloads the KML data behind a full-screen loading view.
	 */
	boolean isNeedRefreshMapBecauseKmlsChange = false;
	
	// hockeyapp
	private static final String HOCKEYAPP_KEY = "YOUR_HOCKEYAPP_APP_ID";

	/**
	 * Initialize the activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so the title and fullscreen
		// flags come first.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		// The alarm store is opened before any panel can need it.
		mAlarmsDataSource = new AlarmsDataSource(this);
	    mAlarmsDataSource.open();
	    
	    // Without Play services nothing below runs: views stay unbound and the map is never set
	    // up. checkPlayServices has already shown a dialog or finished the activity.
	    if (checkPlayServices() ){
	    	// The "primera" preference defaults to true, so the help popup shows on first launch;
	    	// mostrarAyuda writes it back as false.
	    	SharedPreferences pref = this.getApplicationContext().getSharedPreferences("config", MODE_PRIVATE);
	    	Boolean primera = pref.getBoolean("primera", true);
	    	if(primera){
	    		mostrarAyuda();
	    	}
			setUpMapIfNeeded();
			
			mapType = (LinearLayout)findViewById(R.id.map_type);
	        mapTypeMapa = (TextView)findViewById(R.id.type_mapa);
	        mapTypeMapa.setOnClickListener(this);
	        mapTypeSatelite = (TextView)findViewById(R.id.type_satelite);
	        mapTypeSatelite.setOnClickListener(this);
	        mapTypeHibrido = (TextView)findViewById(R.id.type_hibrido);
	        mapTypeHibrido.setOnClickListener(this);
	        
	        this.menu_donde = (Button)findViewById(R.id.menu_donde);
			this.menu_donde.setOnClickListener(this);
			this.menu_localizador = (Button)findViewById(R.id.menu_localizador);
			this.menu_localizador.setOnClickListener(this);
			this.menu_selector = (Button)findViewById(R.id.menu_selector);
			this.menu_selector.setOnClickListener(this);
			this.menu_ra = (Button)findViewById(R.id.menu_ra);
			this.menu_ra.setOnClickListener(this);
			this.menu_favoritos = (Button)findViewById(R.id.menu_favoritos);
			this.menu_favoritos.setOnClickListener(this);
			this.menu_alertas = (Button)findViewById(R.id.menu_alertas);
			this.menu_alertas.setOnClickListener(this);
			this.menu_configuracion = (Button)findViewById(R.id.menu_configuracion);
			this.menu_configuracion.setOnClickListener(this);
			this.menu_ayuda = (Button)findViewById(R.id.menu_ayuda);
			this.menu_ayuda.setOnClickListener(this);
			
			menu = findViewById(R.id.menu);
			this.content = (LinearLayout)findViewById(R.id.content);
			this.contentLayout = (RelativeLayout)findViewById(R.id.contentLayout);
			this.boton_plegar = (Button)findViewById(R.id.plegar);
			this.boton_plegar.setOnClickListener(this);
			this.boton_desplegar = (Button)findViewById(R.id.desplegar);
			this.boton_desplegar.setOnClickListener(this);
			
			// The panel area stays hidden until a menu action opens a panel and slides it in.
			this.content.setVisibility(View.INVISIBLE);
			// If the map could not be obtained, the menu, map type row and logo are hidden, since
			// every action needs the map.
			if(map == null){
				menu.setVisibility(View.GONE);
				
				mapType.setVisibility(View.INVISIBLE);
				
				View logo = findViewById(R.id.logo);
				logo.setVisibility(View.INVISIBLE);
			}
			
			// Both loading views must be bound before updateLanguage, which sets their texts.
			this.layoutCargando = (LinearLayout)findViewById(R.id.layoutCargando);
			this.layoutCargandoFullScreen = (RelativeLayout)findViewById(R.id.layoutCargandoFullScreen);
			
			updateLanguage();
			
			if(!Configuration.isConnected(this)){
				Toast.makeText(this, Language.getString("sin_conexion"), Toast.LENGTH_SHORT).show();
			}
			
			// Created before the check thread starts; the thread adds mode indices here and the
			// update dialog later passes the list to updateDatabase.
			modosActualizar = new ArrayList<Integer>();
			// Background update check. It runs only when online, when the data update interval has
			// passed and no update is in progress, and it records every active mode whose lines
			// changed since the stored data date. Any exception is printed and dropped.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						if(Configuration.isConnected(MainActivity.this)){
							if(UpdateUtils.isPassTimeForUpdateAppData(getApplicationContext())){
								if(!isUpdating){
									MyModelManager modelManager = (MyModelManager) VisionCore.core.model;
									// modes is null while the model data is not loaded, in which
									// case there is nothing to compare.
									if (modelManager.modes != null){
										List<Mode> modes = modelManager.modes;
										for (int i = 0; i < modes.size(); i++) {
											if (modes.get(i).activo){
												// The stored last-update timestamp is sent so the
												// service returns only lines changed since then.
												Date dateForCheckUpdate = new Date(UpdateUtils.getAppDataUpdateDate(getApplicationContext()));
												LinesResponse res = WebServices.getLinesWithDateForCheckUpdate(modes.get(i).getCode(), null, null, null, dateForCheckUpdate);
												// A non-empty line list marks the mode as changed.
												// For example, if modes 0 and 2 return lines, the
												// list becomes [0, 2].
												if ((res != null) && (res.getLines() != null) && (res.getLines().size()>0)) {
													Log.i("CRTM", "Actualizacion - Modo con cambios para actualizar: "+ modes.get(i).getName());
													modosActualizar.add(i);
												}
											}
										}
										// The inner if applies only when some mode changed, and
										// the dialog is offered only if the user has not set the
										// stored flag that stops update prompts.
										if (modosActualizar.size()>0) 
										if (!UpdateUtils.getShowUpdateDialog(getApplicationContext())) {
											// Dialogs must be built on the main thread, and the
											// dialog interval is checked there just before
											// showing.
											MainActivity.this.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													if(UpdateUtils.isPassTimeForShowUpdateDialog(getApplicationContext())){
														mostrarUpdateDialog();
													}
												}
											});
										}
									}
								}
							}
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			});
			t.start();
			
			// Second background check, for the KML layer configuration. When its interval has
			// passed it fetches the server list, compares it with the stored one and sets
			// isNeedRefreshMapBecauseKmlsChange for the next map redraw.
			Thread t2 = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						if(UpdateUtils.isPassTimeForUpdateKmlData(getApplicationContext())){
								ConfigAppKmlsResponse newConfig = WebServices.getAppKmls();
								if (newConfig != null) {
									ConfigAppKmlsResponse oldConfig = ConfigAppKmlsResponse.readConfigAppKmls(getApplicationContext());
									// A true result from the data check overrides the deletion
									// result, and a false one leaves it alone. Deleted true and
									// updated false leaves the flag true.
									isNeedRefreshMapBecauseKmlsChange = ConfigAppKmlsResponse.checkForDeletedKmlsAndIfNeedUpdateMap(newConfig, oldConfig, getApplicationContext());
									Boolean isLoadedDataUpdated = ConfigAppKmlsResponse.checkForUpdateDataOrAddNewKmls(newConfig, oldConfig, getApplicationContext());
									if (isLoadedDataUpdated) {
										isNeedRefreshMapBecauseKmlsChange = isLoadedDataUpdated;
									}
									// Stores the new list, with the user's flags copied, so a layer
									// removed on the server is no longer kept.
									ConfigAppKmlsResponse.saveConfigAppKmls(getApplicationContext(), newConfig);
									// The date advances only after a fetch returned data, so a
									// failed fetch is retried on a later launch.
									UpdateUtils.refreshKmlDataUpdateDate(getApplicationContext());
								}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			t2.start();
			
	    }
	}
	
	/**
	 * Builds and shows the full-screen prompt offering a data update. Accept starts the update on
	 * a background thread, and cancel only postpones the prompt.
	 */
	private void mostrarUpdateDialog(){
		update_dialog = new Dialog(this);
		update_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Alpha 14 of 255 gives a nearly clear dark veil over the screen.
		update_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(14, 0, 0, 0)));
		update_dialog.setContentView(R.layout.popup_update);
		
		Display display =((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		int width = display.getWidth();
		int height = display.getHeight();
		
		// The dialog window is set to the full display size read just above.
		update_dialog.getWindow().setLayout(width, height);
		
		TextView texto1 = (TextView)update_dialog.findViewById(R.id.texto1);
		texto1.setText(Language.getString("popupupdate.texto1"));
		TextView texto2 = (TextView)update_dialog.findViewById(R.id.texto2);
		texto2.setText(Language.getString("popupupdate.texto2"));
		CheckBox marcharTodo = (CheckBox) update_dialog.findViewById(R.id.chk_update);
		marcharTodo.setText(Language.getString("popupupdate.checkupdates"));
		
		Button aceptar = (Button)update_dialog.findViewById(R.id.aceptar);
		aceptar.setText(Language.getString("popupupdate.aceptar"));
		Button cancelar = (Button)update_dialog.findViewById(R.id.cancelar);
		cancelar.setText(Language.getString("popupupdate.cancelar"));
		
		final  CheckBox checkUpdate = (CheckBox) update_dialog.findViewById(R.id.chk_update);
		aceptar = (Button)update_dialog.findViewById(R.id.aceptar);
		aceptar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ticking the box stores the flag that stops the onCreate check from offering this
				// prompt again.
				if (checkUpdate.isChecked()) UpdateUtils.setShowUpdateDialog(MainActivity.this, true);
				
				// Offline, the update is not started and a toast says so; the dialog still closes
				// below.
				if (Configuration.isConnected(MainActivity.this)) {
					// The database update runs off the main thread. isUpdating is set for its
					// duration, so onResume and the update check stay quiet meanwhile.
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
								MyModelManager modelManager = (MyModelManager) VisionCore.core.model;
								if (modelManager != null) {
									isUpdating = true;
									MainActivity.this.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											Toast.makeText(MainActivity.this, Language.getString("popupupdate.start.update"), Toast.LENGTH_LONG).show();
										}
									});
									// modosActualizar holds the changed mode indices found by the
									// onCreate check.
									final int isUpdateOk = modelManager.updateDatabase(getApplicationContext(), modosActualizar);
									
									// The dates advance only on UPDATE_OK, so any other result
									// lets the check offer the update again.
									if (isUpdateOk == MyModelManager.UPDATE_OK) {
										UpdateUtils.refreshAppDataUpdateDate(MainActivity.this.getApplicationContext());
										UpdateUtils.refreshUpdateDialogDate(MainActivity.this.getApplicationContext());
									}
									
									// Cleared whatever the outcome, so a failed update does not
									// block later checks.
									isUpdating = false;
									MainActivity.this.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											
											// Each result code gets its own toast; only a
											// successful update redraws the stops, because only
											// then did the data change.
											if (isUpdateOk == MyModelManager.UPDATE_OK) {
												drawStops();
												Toast.makeText(MainActivity.this, Language.getString("popupupdate.finish.update"), Toast.LENGTH_LONG).show();
											} else if (isUpdateOk == MyModelManager.UPDATE_NO_DATA_TO_UPDATE) {
												Toast.makeText(MainActivity.this, Language.getString("popupupdate.datos.actualizados"), Toast.LENGTH_LONG).show();
											} else if (isUpdateOk == MyModelManager.UPDATE_NO_FREE_SPACE_TO_UPDATE) {
												Toast.makeText(MainActivity.this, Language.getString("popupupdate.nospace.update"), Toast.LENGTH_LONG).show();
											} else {
												Toast.makeText(MainActivity.this, Language.getString("popupupdate.fail.update"), Toast.LENGTH_LONG).show();
											}
										}
									});
								}
						}
					});
					t.start();
				}	else {
					Toast.makeText(MainActivity.this, Language.getString("sin_conexion"), Toast.LENGTH_SHORT).show();
				}
				
				
				// The dialog closes at once; the update thread keeps running and reports through
				// toasts.
				update_dialog.cancel();
			}
		});
		cancelar = (Button)update_dialog.findViewById(R.id.cancelar);
		cancelar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (checkUpdate.isChecked()) UpdateUtils.setShowUpdateDialog(MainActivity.this, true);
				// Cancel restarts the prompt interval, so the prompt waits its full interval
				// before coming back, while the data date stays as it was.
				UpdateUtils.refreshUpdateDialogDate(MainActivity.this.getApplicationContext());
				update_dialog.cancel();
			}
		});

		// The prompt is posted from a background thread, so the activity may already be finishing;
		// showing a dialog on a finishing activity may fail.
		if(!isFinishing())
			update_dialog.show();
	}
	
	/**
	 * Show the help popup
	 */
	private void mostrarAyuda(){
		// Builds the first-launch help prompt, with the same full-screen translucent window as the
		// update prompt. Accept opens the help panel, cancel just closes.
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(14, 0, 0, 0)));
		dialog.setContentView(R.layout.popup);
		
		Display display =((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		int width = display.getWidth();
		int height = display.getHeight();
		
		dialog.getWindow().setLayout(width, height);
		
		TextView texto1 = (TextView)dialog.findViewById(R.id.texto1);
		texto1.setText(Language.getString("popup.texto1"));
		TextView texto2 = (TextView)dialog.findViewById(R.id.texto2);
		texto2.setText(Language.getString("popup.texto2"));
		
		Button aceptar = (Button)dialog.findViewById(R.id.aceptar);
		aceptar.setText(Language.getString("popup.aceptar"));
		Button cancelar = (Button)dialog.findViewById(R.id.cancelar);
		cancelar.setText(Language.getString("popup.cancelar"));
		
		aceptar = (Button)dialog.findViewById(R.id.aceptar);
		aceptar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
				
				menuAyuda();
			}
		});
		cancelar = (Button)dialog.findViewById(R.id.cancelar);
		cancelar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		dialog.show();
		
		// Quitamos mostrar ayuda la primera vez
	    SharedPreferences userDetails = getSharedPreferences("config", MODE_PRIVATE);
	    // The flag is cleared as soon as the prompt shows, so it appears on one launch whatever
	    // the user chooses. commit writes synchronously.
	    SharedPreferences.Editor edit = userDetails.edit();
	    edit.putBoolean("primera", false);
	    edit.commit();
	}
	
	/**
	 * Update all the texts with the current user language
	 */
	private void updateLanguage(){
		// Rewrites the fixed labels in the current language. Called at startup, when settings
		// close or save, and from FullClose after the language is reset.
		TextView text = (TextView)findViewById(R.id.type_mapa);
		text.setText(Language.getString("mapa.tipo_mapa"));
		text = (TextView)findViewById(R.id.type_satelite);
		text.setText(Language.getString("mapa.tipo_satelite"));
		text = (TextView)findViewById(R.id.type_hibrido);
		text.setText(Language.getString("mapa.tipo_hibrido"));
		
		text = (TextView)layoutCargando.findViewById(R.id.cargando);
		text.setText(Language.getString("cargando"));
		
		text = (TextView)layoutCargandoFullScreen.findViewById(R.id.cargandoFull);
		text.setText(Language.getString("cargando"));
	}
	
	/**
	 * Define if the main activity is restoring or is running fine
	 * @return boolean running
	 */
	public static boolean isAppOnForeground() {
        // Lets other code ask whether this screen is between onResume and onStop.
        return sIsMainActivityOnForeground;
    }
	
	/**
	 * When the activity is resumed.
	 * Reloads the data through the splash if it is not in memory, shows the banner or opens the requested stop
	 */
	@Override
	protected void onResume() {
		// The flag is set before super.onResume so it is already true for anything that runs
		// during the resume.
		sIsMainActivityOnForeground = true;
		super.onResume();
		// The store is reopened each time the activity comes back.
		mAlarmsDataSource.open();
		
		// Intent extras are read only when no stop is already pending, so a stop set directly on
		// the static field wins.
		if (mStop == null) {
        	Intent intent = getIntent();
			mStop = (Stop) (intent.getSerializableExtra(EXTRA_STOP));
			mCodLine = intent.getStringExtra(EXTRA_COD_LINE);
		}
		
		// modes is null when the model data is not in memory. The splash screen then reloads it,
		// receiving the pending line and stop codes, and this activity finishes.
		MyModelManager modelManager = (MyModelManager) VisionCore.core.model;
		if (modelManager.modes == null) {
			Log.i("CRTM","MainActivity: Datos no cargados en memoria");
			
			Intent thisIntent = new Intent(getApplicationContext(), SplashActivity.class);
			if (mStop != null) {
				thisIntent.putExtra(EXTRA_COD_LINE, mCodLine);
				thisIntent.putExtra(EXTRA_COD_STOP, mStop.getCodStop());
			}
			// CLEAR_TOP with SINGLE_TOP reuses an existing splash instance instead of stacking a
			// new one.
			thisIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(thisIntent);
			
			finish();
		} else  {
			Log.i("CRTM","MainActivity: Datos ya cargados en memoria");
			// On resumes after the first, the banner opens only when no stop is pending and no
			// update is running. A line and stop code from the intent are forwarded to it only
			// when the line code is non-empty.
			if (primeraVez == false){
				Intent thisIntent = new Intent(getApplicationContext(), BannerActivity.class);
				if (mStop == null) {    
					if (!isUpdating) {
			        	String codLine = getIntent().getStringExtra(EXTRA_COD_LINE);
			        	String codStop = getIntent().getStringExtra(EXTRA_COD_STOP);
			        	if ((codLine != null) && (!codLine.isEmpty())){
			        		thisIntent.putExtra(EXTRA_COD_LINE, codLine);
							thisIntent.putExtra(EXTRA_COD_STOP, codStop);
			        	}
						if (mostrarBanner) {
							startActivity(thisIntent);
						} else {
							mostrarBanner = true;
						}
					}
				}
			} else {
				// First resume of this instance: map setup is retried in case onCreate got no map,
				// and HockeyApp crash and update checks are registered.
				primeraVez = false;
				setUpMapIfNeeded();
				
				checkForCrashes();
				checkForUpdates();
			}
		}
        // A pending stop opens its detail panel with the line it came with, and both statics are
        // cleared so a later resume does not reopen it.
        if (mStop != null) {
        	menuParada(mStop, mCodLine);
			mStop = null;
			mCodLine = null;
        }
	}
	
	/**
	 * When stop activity
	 */
	@Override
	protected void onStop(){
		// Cleared when the screen is no longer visible, so isAppOnForeground reports false from
		// here on.
		sIsMainActivityOnForeground = false;
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
		// A drawn route's vehicle refresh thread ends with the activity.
		removeRuta();
		// primeraVez is static and would otherwise stay false, so it is reset for the next
		// instance's first resume.
		super.onDestroy();
		primeraVez = true;
	}
	
	/**
	 * Define the behavior of the button click
	 * @param View v
	 */
	@Override
	public void onClick(View v) {
		// Buttons are matched by identity. Each map type button sets the map type and highlights
		// itself while greying the other two.
		if(v==mapTypeMapa){
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			mapTypeMapa.setBackgroundColor(getResources().getColor(R.color.tipo_mapa_normal));
			mapTypeSatelite.setBackgroundColor(getResources().getColor(R.color.tipo_mapa_gris));
			mapTypeHibrido.setBackgroundColor(getResources().getColor(R.color.tipo_mapa_gris));
		}
		else if(v==mapTypeSatelite){
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			mapTypeMapa.setBackgroundColor(getResources().getColor(R.color.tipo_mapa_gris));
			mapTypeSatelite.setBackgroundColor(getResources().getColor(R.color.tipo_mapa_normal));
			mapTypeHibrido.setBackgroundColor(getResources().getColor(R.color.tipo_mapa_gris));
		}
		else if(v==mapTypeHibrido){
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			mapTypeMapa.setBackgroundColor(getResources().getColor(R.color.tipo_mapa_gris));
			mapTypeSatelite.setBackgroundColor(getResources().getColor(R.color.tipo_mapa_gris));
			mapTypeHibrido.setBackgroundColor(getResources().getColor(R.color.tipo_mapa_normal));
		}
		else if(v == menu_donde){
			menuDonde();
		}
		else if(v == menu_localizador){
			menuLocalizador();
		}
		else if(v == menu_selector){
			menuSelector();
		}
		else if(v == menu_ra){
			menuRA();
		}
		else if(v == menu_favoritos){
			menuFavoritos();
		}
		else if(v == menu_alertas){
			menuAlertas();
		}
		else if(v == menu_configuracion){
			menuConfiguracion();
		}
		
		else if(v == menu_ayuda){
			menuAyuda();
		}
		else if(v == boton_plegar){
			plegar_content();
		}
		else if(v == boton_desplegar){
			desplegar_content();
		}
	}
	
	/**
	 * Initialize the Hockeyapp elements to check the crashes
	 */
	private void checkForCrashes() {
		// Crash reports are uploaded without asking, because shouldAutoUploadCrashes returns true.
		CrashManager.register(this, HOCKEYAPP_KEY, new CrashManagerListener() {
			public boolean shouldAutoUploadCrashes() {
				return true;
			}
		});
	}

	/**
	 * Initialize the Hockeyapp elements to check for the updates
	 */
	private void checkForUpdates() {
		// Registers HockeyApp update checks, with a warning in the log each time.
		Log.w("CRTM","Hockey App Updates - Están activos, deshabilitarlos cuando se suba el app a Google Play");
		UpdateManager.register(this, HOCKEYAPP_KEY);
	}
	
	/**
	 * Hide the bottom part of the view
	 */
	private void plegar_content(){
		// Slides the panel area down by the full screen height over one second. A view animation
		// does not move the view itself, so onAnimationEnd hides the area and shows the button
		// that brings it back; without that the panel would reappear in place.
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.ABSOLUTE, dm.heightPixels);
		animation.setDuration(1000);
		animation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				MainActivity.this.content.setVisibility(View.INVISIBLE);
				MainActivity.this.boton_desplegar.setVisibility(View.VISIBLE);
			}
		});
		this.content.startAnimation(animation);
	}
	
	/**
	 * Show the bottom part of the view
	 */
	private void desplegar_content(){
		// Reverse slide: the area starts one screen height down and moves to its place. It is made
		// visible in onAnimationStart so it can be seen during the slide.
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.ABSOLUTE, dm.heightPixels, Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(1000);
		animation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				MainActivity.this.content.setVisibility(View.VISIBLE);
				MainActivity.this.boton_desplegar.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		this.content.startAnimation(animation);
	}
	
	/**
	 * Behavior when you want to know where you are
	 */
	private void menuDonde(){
		// getMyLocation is null until the map has a fix. With a fix the camera flies there at zoom
		// 17; without one, the toast tells "GPS on but no fix" apart from "GPS off".
		if(map.getMyLocation()!=null){
	    	map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude()), this.zoomSearch));
	    }
		else{
		    if(VisionGPSManager.isGPSAvailable(MainActivity.this)){
		    	Toast.makeText(this, Language.getString("mapa.sin_ubicacion"), Toast.LENGTH_SHORT).show();
		    }
		    else{
		    	Toast.makeText(this, Language.getString("mapa.sin_gps"), Toast.LENGTH_SHORT).show();
		    }
		}
	}
	
	/**
	 * View to search stops
	 */
	private void menuLocalizador(){
		// Opens the stop search panel. A search by mode gets an Integer mode index, -1 meaning
		// every active mode, and a search by code gets a String; both slide the panel away so the
		// camera move can be seen.
		vLocalizador = new LocalizadorView(getApplicationContext(), this);
		vLocalizador.Cerrar = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				MainActivity.this.menu.setVisibility(View.VISIBLE);
				MainActivity.this.content.setVisibility(View.INVISIBLE);
				quitarContent();
				vLocalizador = null;
			}
		};
		vLocalizador.OnSearchPoi = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				int selectedMode = (Integer) sender;
				new SearchPoiTask(selectedMode).execute();
				plegar_content();
			}
		};
		vLocalizador.OnSearchPoiByCode = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				String code = (String) sender;
				new SearchPoiByCodeTask(code).execute();
				plegar_content();
			}
		};
		// Order matters: the panel is placed, the menu is hidden to mark a panel as open, and only
		// then does the area slide in.
		ponerContent(vLocalizador);
		menu.setVisibility(View.INVISIBLE);
		desplegar_content();
	}
	
	/**
	 * View to select a line itinerary and draw its path
	 */
	private void menuSelector(){
		// Opens the line selector only when model data is loaded; otherwise nothing happens.
		// Errors while building it show a toast.
		try {
			MyModelManager modelManager = (MyModelManager) VisionCore.core.model;
			if ((modelManager!= null) && (modelManager.modes != null)){
			
				vSelector = new SelectorView(getApplicationContext(), this);
				vSelector.Cerrar = new Event() {
					
					@Override
					public void onEvent(Object sender) {
						MainActivity.this.menu.setVisibility(View.VISIBLE);
						MainActivity.this.content.setVisibility(View.INVISIBLE);
						quitarContent();
						
						// Quitar poligonal
						Handler mainHandler = new Handler();
						// The path removal is posted to run after the current event on the main
						// thread instead of inside the close callback.
						mainHandler.post(new Runnable() {
						    @Override
						    public void run() {
						    	removeAllPath();
						    }
						});
						
						vSelector = null;
					}
				};
				vSelector.PintarRuta = new Event() {
					
					@Override
					public void onEvent(Object sender) {
						// The sender is the itinerary chosen in the selector; DrawPathTask draws
						// it and fits the camera to it.
						LineItinerary l = (LineItinerary) sender;
						
						new DrawPathTask(l).execute();
						
						plegar_content();
					}
				};
				ponerContent(vSelector);
				menu.setVisibility(View.INVISIBLE);
				desplegar_content();
			}
		} catch (Exception e) {
			Toast.makeText(this, Language.getString("popup.texto.error.loaddata.state"), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * View to select the augmented reality
	 */
	private void menuRA(){
		
		// The AR view is configured on each launch: radar position, language suffix from the
		// stored language choice, POI limit and logo.
		VisionCore.core.configuration.setRadarPosition(1);
		
		if(Configuration.idioma_es){
			VisionCore.core.configuration.setLanguage("_es");
		}
		else{
			VisionCore.core.configuration.setLanguage("_en");
		}
		VisionCore.core.configuration.setMaxPoisToShow(Configuration.maxCorePoints);
		VisionCore.core.configuration.showAppLogo(true);

		// In AR a point's id is used as a stop code. primeraVez is set so the resume after AR
		// takes the first-time branch and skips the banner, then the search runs and the AR
		// activity is closed.
		VisionCore.core.model.setVisionGeoPoiClickListener(new VisionGeoPoiClickListener() {
			
			@Override
			public void onVisionGeoPoiClick ( VisionGeoPoi poi, Activity act) {
				primeraVez = true;
				String code = poi.getId();
				new SearchPoiByCodeTask(code).execute();
				act.finish();
			}
		});
		
		// AR starts only with GPS on and a current map fix; otherwise a toast explains why.
		if(VisionGPSManager.isGPSAvailable(MainActivity.this) && (map.getMyLocation()!=null)){
			MyARManager.primeraVez = true;
			
			CTMApplication.sendAnalyticsScreenView(CTMApplication.GA_SCREEN_RA);
			
			Log.i("CRTM","startAR");
			VisionCore.startAR(MainActivity.this);
		}
		else{
			Toast.makeText(this, Language.getString("error_gps_vision"), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * View with the favourites
	 */
	private void menuFavoritos(){
		// FullClose first removes any open panel, since favourites can be opened from other
		// panels.
		FullClose();
		vFavoritos = new FavoritosView(getApplicationContext(), this);
		vFavoritos.Cerrar = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				MainActivity.this.menu.setVisibility(View.VISIBLE);
				MainActivity.this.content.setVisibility(View.INVISIBLE);
				quitarContent();
				vFavoritos = null;
			}
		};
		vFavoritos.ViewFavorito = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				// The sender is a stop code; the search centres the map on it and then opens its
				// stop panel.
				String code = (String) sender;
				new SearchPoiByCodeTask(code).execute();
				plegar_content();
			}
		};
		vFavoritos.verAlarmas = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				// Switching to the alarm list of the chosen favourite's stop.
				Favorito favorito = (Favorito) sender;
				menuAlarmas(favorito.stop);
			}
		};
		
		ponerContent(vFavoritos);
		menu.setVisibility(View.INVISIBLE);
		desplegar_content();
	}
	
	/**
	 * View with all the alarms
	 * @param favorito
	 */
	private void menuAlarmas(final Stop favorito) {
		// Alarm list for one stop. Adding passes id -1 and viewing passes the tapped alarm's id to
		// the same edit screen; back returns to favourites.
		FullClose();
		vAlarmas = new AlarmasView(this, favorito);
		vAlarmas.addAlarm = new Event() {
			
			@Override
			public void onEvent(Object sender) 
			{
				// -1 is the id used when no existing alarm is being edited.
				menuAddAlarmas(favorito, mAlarmsDataSource, -1);
			}
		};
		vAlarmas.viewAlarm = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				Integer alarmId = (Integer) sender;
				menuAddAlarmas(favorito, mAlarmsDataSource, alarmId);
			}
		};
		vAlarmas.back = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				menuFavoritos();
			}
		};
		
		
		ponerContent(vAlarmas);
		menu.setVisibility(View.INVISIBLE);
		desplegar_content();
	}	
	
	/**
	 * View to add an alarm
	 * @param favorito
	 * @param alarmsDataSource
	 * @param alarmId
	 */
	private void menuAddAlarmas(final Stop favorito, final AlarmsDataSource alarmsDataSource, int alarmId) {
		// Alarm edit screen. The alarm is loaded by id from the activity's store; the
		// alarmsDataSource argument is that same store at both call sites.
		FullClose();
		Alarm alarm = mAlarmsDataSource.getAlarmById(alarmId);
		vAddAlarma = new AddAlarmaView(this, favorito);
		vAddAlarma.setAlarm(alarm);
		vAddAlarma.back = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				// Back gets the Stop being edited and returns to that stop's alarm list.
				Stop stop = (Stop) sender;
				menuAlarmas(stop);
			}
		};
		vAddAlarma.saveAlarm = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				Alarm alarm = (Alarm) sender;
				// The alarm is stored first, then scheduled if it is on. The list is reopened for
				// its stop, looked up again by code.
				alarmsDataSource.storeAlarm(alarm);
				
				// Only enabled alarms are scheduled; a disabled one is stored without scheduling.
				if (alarm.isEnabled()) AlarmUtils.setAlarm(MainActivity.this, alarm);
					
				MyModelManager modelManager = (MyModelManager) VisionCore.core.model;
				Stop stop = modelManager.findStopByCod(alarm.getStopCode());
				menuAlarmas(stop);
				
			}
		};
		vAddAlarma.deleteAlarm = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				Alarm alarm = (Alarm) sender;
				
				// The scheduled alarm is cancelled before its row is deleted, so no alarm stays
				// scheduled for a deleted row.
				AlarmUtils.deleteAlarm(MainActivity.this, alarm);
				
				alarmsDataSource.deleteAlarm(alarm.getId());
				
				// The stop is looked up again by the alarm's stop code to reopen its alarm list.
				MyModelManager modelManager = (MyModelManager) VisionCore.core.model;
				Stop stop = modelManager.findStopByCod(alarm.getStopCode());
				menuAlarmas(stop);
			}
		};
		
		
		ponerContent(vAddAlarma);
		menu.setVisibility(View.INVISIBLE);
		desplegar_content();
	}
	
	/**
	 * View with all the alerts
	 */
	private void menuAlertas(){
		// Alerts panel, with an analytics screen view sent on each opening.
		CTMApplication.sendAnalyticsScreenView(CTMApplication.GA_SCREEN_ALERTS);
		vAlertas = new AlertasView(getApplicationContext(), this);
		vAlertas.Cerrar = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				MainActivity.this.menu.setVisibility(View.VISIBLE);
				MainActivity.this.content.setVisibility(View.INVISIBLE);
				quitarContent();
				vAlertas = null;
			}
		};
		
		ponerContent(vAlertas);
		menu.setVisibility(View.INVISIBLE);
		desplegar_content();
	}
	
	/**
	 * View with the configuration options
	 */
	private void menuConfiguracion(){
		// Settings panel. Closing and saving both refresh labels, since the language may have
		// changed.
		vConfiguracion = new ConfiguracionView(getApplicationContext(), this);
		vConfiguracion.Cerrar = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				updateLanguage();
				
				MainActivity.this.menu.setVisibility(View.VISIBLE);
				MainActivity.this.content.setVisibility(View.INVISIBLE);
				quitarContent();
				vConfiguracion = null;
			}
		};
		vConfiguracion.Save = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				updateLanguage();
				
				MainActivity.this.menu.setVisibility(View.VISIBLE);
				MainActivity.this.content.setVisibility(View.INVISIBLE);
				quitarContent();
				vConfiguracion = null;
				
			    Toast.makeText(MainActivity.this, Language.getString("configuracion.guardar_ok"), Toast.LENGTH_SHORT).show();
			    
			    // Saving may change which modes or layers apply, so office and top-up markers are
			    // forced to redraw and stops are redrawn for the current camera.
			    MainActivity.this.refreshOffices = true;
			    MainActivity.this.refreshRecargas = true;
				MainActivity.this.pintadoOffices = false;
				MainActivity.this.pintadoRecargas = false;
				MyModelManager modelManager = (MyModelManager) VisionCore.core.model;
				if ((map!=null) && (modelManager!=null) && (modelManager.modes != null)){
					new DrawStopsTask(map.getCameraPosition()).execute();
				}
			}
		};
		vConfiguracion.FinishUpdate = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				// After a data update finished from settings, a forced redraw replaces every stop
				// marker.
				drawStops();
			}
		};
		
		ponerContent(vConfiguracion);
		menu.setVisibility(View.INVISIBLE);
		desplegar_content();
	}
	
	/**
	 * View with the stops and timetable
	 * @param codStop
	 */
	private void menuParada(String codStop){
		// Opens the stop panel by stop code; an unknown code does nothing.
		MyModelManager modelManager = (MyModelManager) VisionCore.core.model;
		Stop stop = modelManager.findStopByCod(codStop);
		if(stop != null){
			menuParada(stop);
		}
	}
	
	/**
	 * View with the stops and timetable
	 * @param stop
	 * @param notificationCodLine
	 */
	private void menuParada(Stop stop, String notificationCodLine){
		
		// Stop detail panel. notificationCodLine names the line the user came from, or is empty.
		// Closing it also removes any route drawn from it.
		FullClose();
		vParada = new ParadaView(getApplicationContext(), this, stop, notificationCodLine, map);
		vParada.Cerrar = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				MainActivity.this.menu.setVisibility(View.VISIBLE);
				MainActivity.this.content.setVisibility(View.INVISIBLE);
				quitarContent();
				removeRuta();
				vParada = null;
			}
		};
		vParada.PintarVehiculos = new DrawRutaListener() {
			
			@Override
			public void onDrawRutaListener(String codMode, Line line, LineItinerary itinerary, String codStop) {
				// Draws the chosen itinerary with its live vehicles, then slides the panel away so
				// the route is visible.
				new DrawRutaTask(codMode, line, itinerary, codStop).execute();
				
				plegar_content();
			}
		};
		vParada.OnSearchPoiByCode = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				String code = (String) sender;
				// The stop panel is already open, so the flag tells DrawStopsTask to show the
				// marker's info window without opening the panel again.
				MainActivity.this.dontShowStopDetail = true;
				new SearchPoiByCodeTask(code).execute();
				plegar_content();
			}
		};
		
		
		
		ponerContent(vParada);
		menu.setVisibility(View.INVISIBLE);
		desplegar_content();
	}
	
	/**
	 * View with the stops and timetable
	 * @param stop
	 */
	private void menuParada(Stop stop){
		// An empty line code means no line is preselected.
		menuParada(stop, "");
	}
	
	/**
	 * View with the help
	 */
	private void menuAyuda(){
		// Help panel, also opened from the first-launch help prompt.
		vAyuda = new AyudaView(getApplicationContext(), this);
		vAyuda.Cerrar = new Event() {
			
			@Override
			public void onEvent(Object sender) {
				MainActivity.this.menu.setVisibility(View.VISIBLE);
				MainActivity.this.content.setVisibility(View.INVISIBLE);
				quitarContent();
				vAyuda = null;
			}
		};
		ponerContent(vAyuda);
		menu.setVisibility(View.INVISIBLE);
		desplegar_content();
	}
	
	/**
	 * Use a container to fill the screen with views
	 * @param RelativeLayout l
	 */
	private void ponerContent(RelativeLayout l){
		// The container is emptied first, so only one panel is ever inside it, and the panel is
		// remembered for quitarContent.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		l.setLayoutParams(p);
		contentLayout.removeAllViews();
		contentLayout.addView(l);
		tempContent = l;
	}
	
	/**
	 * Remove the current view from the container
	 */
	private void quitarContent(){
		// Removes only the remembered panel, and does nothing when none is open.
		if(tempContent != null)
			contentLayout.removeView(tempContent);
		tempContent = null;
	}
	
	/**
	 * When press the back button
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With a panel open, back is handled here: alarm screens get their own back, which moves
		// between alarm screens, and any other panel is closed. Returning false without calling
		// super keeps the default back handling from starting, so the activity stays open; with
		// the menu showing, super runs and back works normally.
		try{
			if ((keyCode == KeyEvent.KEYCODE_BACK) ){
				if(vLocalizador!=null)
					vLocalizador.dismissPopupWindow();
				
				if(menu.getVisibility() == View.INVISIBLE){
					if (vAlarmas != null){
						vAlarmas.onBackPressed();
					}else if (vAddAlarma != null){
						vAddAlarma.onBackPressed();
					} else {
						FullClose();
					}
					return false;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		  
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Finish current views
	 */
	private void FullClose(){
		// Closes whatever panel is open and resets the screen to the main menu. It does nothing
		// while the menu is showing.
		if (menu.getVisibility() == View.INVISIBLE) {

		
			if(Configuration.idioma_es){
				// updateLanguage then rewrites the fixed texts.
				Language.actual = Language.ES;
			}
			else{
				// Language.actual is reset from the stored language choice.
				Language.actual = Language.EN;
			}
			updateLanguage();
			// A loading bar left visible by a running task is hidden.
			layoutCargando.setVisibility(View.GONE);

			menu.setVisibility(View.VISIBLE);
			content.setVisibility(View.INVISIBLE);
			boton_desplegar.setVisibility(View.INVISIBLE);
			quitarContent();
			vLocalizador = null;
			// Selector paths and a stop's route are removed only when those panels were open.
			if(vSelector!=null) removeAllPath();
			vSelector = null;
			vFavoritos = null;
			vAlarmas = null;
			vAddAlarma = null;
			vAlertas = null;
			vConfiguracion = null;
			vAyuda = null;
			if(vParada!=null) removeRuta();
			vParada = null;
		}
	}
	
	/**
	 * Check that GooglePlayServices is installed and up to date
	 * @return boolean
	 */
	private boolean checkPlayServices() {
		  // A fixable problem shows the Play services dialog, whose result comes back to
		  // onActivityResult; otherwise a toast shows and the activity finishes. Both cases return
		  // false, so onCreate skips the rest of setup.
		  int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		  if (status != ConnectionResult.SUCCESS) {
		    if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
		      GooglePlayServicesUtil.getErrorDialog(status, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
		    } else {
		    	Toast.makeText(this, Language.getString("popup.texto.play.services"), Toast.LENGTH_LONG).show();
		    	finish();
		    }
		    return false;
		  }
		  return true;
	}
	
	/**
	 * Request code that links the Play services dialog to onActivityResult.
	 */
	static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
	
	/**
	 * Check if the GooglePlayServices is ok
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // If the user cancels the Play services dialog, the app cannot work, so the activity
	  // finishes. This request code never reaches super.
	  switch(requestCode) {
	    case REQUEST_CODE_RECOVER_PLAY_SERVICES:
	      if (resultCode == RESULT_CANCELED) {
	    	  Toast.makeText(this, Language.getString("popup.texto.play.services"), Toast.LENGTH_SHORT).show();
	    	  finish();
	      }
	      return;
	  }
	  super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Preparamos el mapa
	 */
	private void setUpMapIfNeeded() {
	    // Do a null check to confirm that we have not already instantiated the map.
	    if (map == null) {
	        // getMap can return null while the map is not ready; setUpMap is then skipped and the
	        // first onResume tries again.
	        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	        
	        if (map != null) {
	            setUpMap();
	        }
	    }
	}
	
	/**
	 * Prepare the map with all the necessary items
	 */
	private void setUpMap(){
		// Registers the camera, info window and marker listeners and creates hashMarkers, so it
		// must run before any DrawStopsTask.
		if(map != null){
			this.map.setOnCameraChangeListener(this);
			this.map.setOnInfoWindowClickListener(this);
			this.hashMarkers = new HashMap<Marker, Stop>();
			this.map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
	        
			// Cancela movimiento cuando hay una ruta
			map.setOnMarkerClickListener(new OnMarkerClickListener() {
				// Returning true for a route vehicle marker consumes the click, so the map neither
				// moves to it nor opens its info window. Other markers return false and keep the
				// default behaviour.
				@Override
				public boolean onMarkerClick(Marker m) {
					if(markersRuta!=null){
						for (int i = 0; i < markersRuta.size(); i++) {
							if(m.equals(markersRuta.get(i))){
								return true;
							}
						}
					}
					return false;
				}
			});
			
			// The location dot is on but its button is off; menuDonde does that job.
			map.setMyLocationEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setMapToolbarEnabled(false);
			
			// At startup there is often no fix yet, so the camera moves instantly to a fixed point
			// at zoom 15.
			if(map.getMyLocation()!=null){
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude()), this.zoomPos));
	        }
			else{
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.416631, -3.703833), this.zoomPos));
			}
		}
	}

	/**
	 * When zoom move the map and zoom
	 * @param camera
	 */
	@Override
	public void onCameraChange(CameraPosition camera) {
		try {
			// The map type row is shown only while tilt and bearing are both zero.
			if((camera != null) && (camera.tilt == 0.0f) && (camera.bearing == 0.0f)){
				mapType.setVisibility(View.VISIBLE);
				Log.d("CRTM","onCameraChange mapType visible");
			}else{
				mapType.setVisibility(View.INVISIBLE);
				Log.d("CRTM","onCameraChange mapType invisible");
			}
			
			// A target outside the fixed latitude and longitude box, or a zoom below 11, pulls the
			// camera back to a fixed point at zoom 11. For example, zoom 10.5 or latitude 41.2 is
			// rejected. That animation fires onCameraChange again, which then passes and draws
			// stops.
			if((camera != null) && (camera.target.latitude > 41.166249 || camera.target.latitude < 39.886558 || camera.target.longitude > -3.055573 || camera.target.longitude < -4.570312 || camera.zoom < 11)){
				if(map != null){
					Log.d("CRTM","onCameraChange animateCamera");
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.416796, -3.703809), 11));
				}
			}else{
				Log.d("CRTM","onCameraChange DrawStopsTask");
				MyModelManager modelManager = (MyModelManager) VisionCore.core.model;
				// Each accepted camera change starts a redraw, but only once model data is loaded.
				if ((map!=null) && (modelManager!=null) && (modelManager.modes != null)){
					new DrawStopsTask(camera).execute();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("CRTM","Problem with camera change");
		}
	}
	
	/**
	 * When the memory is low, throw a warning
	 */
	@Override
	public void onLowMemory() {
		// Low memory is logged with current figures and the user gets a toast.
		Log.d("CRTM", "onLowMemory: Memoria baja");
		logMemory();
		Toast.makeText(this, Language.getString("error_need_memory"), Toast.LENGTH_LONG).show();
		super.onLowMemory();
	}
	
	/**
	 * Generate a log to see the memory consumption
	 */
	private void logMemory(){
		// Figures are in whole megabytes; for example 268435456 bytes gives 256. Flags in
		// SplashActivity choose the on-screen label, the log, both or neither.
		long allowedMax = Runtime.getRuntime().maxMemory()/1024/1024;
		long useMax = Runtime.getRuntime().totalMemory()/1024/1024;
		long freeMax = Runtime.getRuntime().freeMemory()/1024/1024;
		if(SplashActivity.showMemory){
			TextView memory = (TextView)findViewById(R.id.memory);
			memory.setText(((int)allowedMax) + " - " + ((int)useMax) + " - " + ((int)freeMax) + " - " + Runtime.getRuntime().availableProcessors());
		}
		if(SplashActivity.logMemory){
			Log.d("CRTM", "AllowedMax: " + ((int)allowedMax) + " - UseMax:" + ((int)useMax) + " - FreeMax:" + ((int)freeMax) + " - Processors:" + Runtime.getRuntime().availableProcessors());
		}
	}
	

	/**
	 * Open the stop detail when the info window of a stop marker is clicked
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Only stop markers react. Office markers and point markers of KML layers return early,
		// and markers absent from hashMarkers, such as top-up or vehicle markers, get null and are
		// ignored.
		if(markersOffices!=null){
			for (int i = 0; i < markersOffices.size(); i++) {
				if(markersOffices.get(i).equals(marker)){
					return;
				}
			}
		}
		List<ConfigAppKmlInMap> listKmlOtherCategories = ((MyModelManager) VisionCore.core.model).listKmlOtherCategoriesData;
		if (listKmlOtherCategories != null) {
			for (ConfigAppKmlInMap configAppKmlInMap : listKmlOtherCategories) {
				if (!configAppKmlInMap.isTypeLine()) {
					for (Marker kmlMarker : configAppKmlInMap.getMarkers()) {
						if (kmlMarker.equals(marker)) {
							return;
						}
					}
				} 
			}
		}
		Stop s = hashMarkers.get(marker);
		if (s != null) {
			menuParada(s);
		}
	}
	
	/**
	 * Create stops
	 */
	public void drawStops() {
		// Forced redraw after the stop data changed: both point layers are marked for refresh and
		// DrawStopsTask runs with forceRepaint, which drops the markers of every forced mode
		// before redrawing.
		this.refreshOffices = true;
		this.refreshRecargas = true;
		this.pintadoOffices = false;
		this.pintadoRecargas = false;
		MyModelManager modelManager = (MyModelManager) VisionCore.core.model;
		if ((map!=null) && (modelManager!=null) && (modelManager.modes != null)){
			new DrawStopsTask(map.getCameraPosition(), true).execute();
		}
	}

	
	/**
	 * Draw stops
	 *
	 */
	private class DrawStopsTask extends AsyncTask<Void,Void,Void>{
		/**
		 * Camera position the pass works from: its zoom picks the layers and its target is the
		 * centre for radius filters.
		 */
		CameraPosition camera;
		/**
		 * The model's shared mode list, read at construction. Its indices match the MyModelManager
		 * constants used in the switch statements.
		 */
		List<Mode> modes;
		List<ConfigAppKmlInMap> listKmlOtherCategories;
		
		/**
		 * When true, modes that are already drawn are cleared and rebuilt even if the camera has
		 * not moved.
		 */
		private boolean mForceRepaint = false;
		
		/**
		 * Both constructors read the model's lists, so callers must first check that modes is
		 * loaded.
		 */
		public DrawStopsTask(CameraPosition camera){
			this.camera = camera;
			this.modes = ((MyModelManager) VisionCore.core.model).modes;
			listKmlOtherCategories = (((MyModelManager) VisionCore.core.model).listKmlOtherCategoriesData);
		}
		public DrawStopsTask(CameraPosition camera, boolean forceRepaint){
			this.mForceRepaint  = forceRepaint;
			this.camera = camera;
			this.modes = ((MyModelManager) VisionCore.core.model).modes;
			listKmlOtherCategories = (((MyModelManager) VisionCore.core.model).listKmlOtherCategoriesData);
		}
		
		/**
		 * Clear the modes and add on the correct mode
		 */
		@Override
		protected void onPreExecute(){
			// Runs on the main thread before filtering. For each layer it decides by zoom and
			// distance whether markers stay, are cleared, or will be drawn by onPostExecute.
			float zoom = camera.zoom;
			
			// Recalcular datos a pintar
			for (int i = 0; i < modes.size(); i++) {
				// Markers of a mode switched off in settings are removed together with their
				// hashMarkers entries, and its flags are reset.
				if(!modes.get(i).activo){
					List<Marker> markers = modes.get(i).markers;
					if(markers != null){
						for (int j = 0; j < markers.size(); j++) {
							hashMarkers.remove(markers.get(j));
							markers.get(j).remove();
						}
						modes.get(i).markers = null;
						modes.get(i).pintado = false;
						modes.get(i).pintar = false;
					}
				}
			}
			
			// Each KML layer has its own minimum zoom; below it the layer is marked not drawn and
			// its lines or markers are cleared.
			for (ConfigAppKmlInMap configAppKmlInMap : listKmlOtherCategories) {
				if (zoom >= configAppKmlInMap.getZoom()) {
					configAppKmlInMap.setPintar(true);
				} else {
					configAppKmlInMap.setPintar(false);
					configAppKmlInMap.setPintado(false);
					if (configAppKmlInMap.isTypeLine()) {
						configAppKmlInMap.cleanPolylines();
					} else {
						configAppKmlInMap.cleanMarkers();
					}
				}
			}
			
			// ZONA 2 - Tren (12.8 o mayor)
			if(zoom >= 12.8){
				// Zoom 12.8 or more shows the CERCANIAS mode. Below it, its markers are removed
				// and both flags cleared so it draws again when zooming back in.
				modes.get(MyModelManager.CERCANIAS).pintar = true;
				if(mForceRepaint) {
					modes.get(MyModelManager.CERCANIAS).pintado = false;
					List<Marker> markers = modes.get(MyModelManager.CERCANIAS).markers;
					if(markers != null){
						for (int j = 0; j < markers.size(); j++) {
							hashMarkers.remove(markers.get(j));
							markers.get(j).remove();
						}
						modes.get(MyModelManager.CERCANIAS).markers = null;
					}
				}
			}else{
				modes.get(MyModelManager.CERCANIAS).pintar = false;
				modes.get(MyModelManager.CERCANIAS).pintado = false;
				List<Marker> markers = modes.get(MyModelManager.CERCANIAS).markers;
				if(markers != null){
					for (int j = 0; j < markers.size(); j++) {
						hashMarkers.remove(markers.get(j));
						markers.get(j).remove();
					}
					modes.get(MyModelManager.CERCANIAS).markers = null;
				}
			}
			
			// ZONA 3 - Oficinas (12.5 o mayor)
			if(zoom >= 12.5){
				// Offices show from zoom 12.5. A pending refresh removes their markers once and
				// clears the refresh flag.
				pintarOffices = true;
				
				if(refreshOffices){
					if(markersOffices != null){
						for (int j = 0; j < markersOffices.size(); j++) {
							markersOffices.get(j).remove();
						}
						markersOffices = null;
					}
					refreshOffices = false;
				}
			}else{
				pintarOffices = false;
				pintadoOffices = false;
				
				if(markersOffices != null){
					for (int j = 0; j < markersOffices.size(); j++) {
						markersOffices.get(j).remove();
					}
					markersOffices = null;
				}
			}
			
			// ZONA 4 - Recargas (14 o mayor)
			if(zoom >= 14){
				// Top-up points show from zoom 14. A refresh request removes them so they can be
				// filtered again.
				pintarRecargas = true;
				
				if(refreshRecargas){
					List<Marker> markers = markersRecargas;
					if(markers != null){
						for (int j = 0; j < markers.size(); j++) {
							hashMarkers.remove(markers.get(j));
							markers.get(j).remove();
						}
						markersRecargas = null;
					}
					refreshRecargas = false;
				}
				
				// Drawn top-up points are kept until the camera target is more than 800 m from
				// where they were filtered. A move of 900 m clears them for a new filter; a move
				// of 500 m keeps them.
				if(pintadoRecargas){
					float results[] = new float[3];
					LatLng lastTarget = centerRecargas;
					// Calcula la distancia con respecto al ultimo filtrado
					Location.distanceBetween(camera.target.latitude, camera.target.longitude, lastTarget.latitude, lastTarget.longitude, results);
					if(results[0] > EMTRadiousRepaint){
						pintadoRecargas = false;
						
						List<Marker> markers = markersRecargas;
						if(markers != null){
							for (int j = 0; j < markers.size(); j++) {
								hashMarkers.remove(markers.get(j));
								markers.get(j).remove();
							}
							markersRecargas = null;
						}
					}
				}
			}else{
				pintarRecargas = false;
				pintadoRecargas = false;
				
				List<Marker> markers = markersRecargas;
				if(markers != null){
					for (int j = 0; j < markers.size(); j++) {
						hashMarkers.remove(markers.get(j));
						markers.get(j).remove();
					}
					markersRecargas = null;
				}
			}
			
			// ZONA 5 - Metro y Metro Ligero (14 o mayor)
			if(zoom >= 14){
				// METRO and METRO_LIGERO draw all their stops with no radius, so from zoom 14 only
				// a forced repaint rebuilds them.
				modes.get(MyModelManager.METRO).pintar = true;
				modes.get(MyModelManager.METRO_LIGERO).pintar = true;
				if(mForceRepaint) {
					List<Marker> markers = modes.get(MyModelManager.METRO).markers;
					if(markers != null){
						for (int j = 0; j < markers.size(); j++) {
							hashMarkers.remove(markers.get(j));
							markers.get(j).remove();
						}
						modes.get(MyModelManager.METRO).markers = null;
					}
					
					markers = modes.get(MyModelManager.METRO_LIGERO).markers;
					if(markers != null){
						for (int j = 0; j < markers.size(); j++) {
							hashMarkers.remove(markers.get(j));
							markers.get(j).remove();
						}
						modes.get(MyModelManager.METRO_LIGERO).markers = null;
					}
					
					modes.get(MyModelManager.METRO).pintado = false;
					modes.get(MyModelManager.METRO_LIGERO).pintado = false;
				}
			}else{
				modes.get(MyModelManager.METRO).pintar = false;
				modes.get(MyModelManager.METRO).pintado = false;
				modes.get(MyModelManager.METRO_LIGERO).pintar = false;
				modes.get(MyModelManager.METRO_LIGERO).pintado = false;
				List<Marker> markers = modes.get(MyModelManager.METRO).markers;
				if(markers != null){
					for (int j = 0; j < markers.size(); j++) {
						hashMarkers.remove(markers.get(j));
						markers.get(j).remove();
					}
					modes.get(MyModelManager.METRO).markers = null;
				}
				
				markers = modes.get(MyModelManager.METRO_LIGERO).markers;
				if(markers != null){
					for (int j = 0; j < markers.size(); j++) {
						hashMarkers.remove(markers.get(j));
						markers.get(j).remove();
					}
					modes.get(MyModelManager.METRO_LIGERO).markers = null;
				}
			}
			
			// ZONA 6 - EMT (17 o mayor)
			if(zoom >= 17){
				// EMT stops show only from zoom 17. If they are drawn and the target moved more
				// than 800 m from the last filter centre, they are cleared; a forced repaint
				// clears them too.
				modes.get(MyModelManager.EMT).pintar = true;
				if(modes.get(MyModelManager.EMT).pintado){
					float results[] = new float[3];
					LatLng lastTarget = modes.get(MyModelManager.EMT).getPoisToShowCenter();
					Location.distanceBetween(camera.target.latitude, camera.target.longitude, lastTarget.latitude, lastTarget.longitude, results);
					if(results[0] > EMTRadiousRepaint){
						modes.get(MyModelManager.EMT).pintado = false;
						List<Marker> markers = modes.get(MyModelManager.EMT).markers;
						if(markers != null){
							for (int j = 0; j < markers.size(); j++) {
								hashMarkers.remove(markers.get(j));
								markers.get(j).remove();
							}
							modes.get(MyModelManager.EMT).markers = null;
						}
					}
					if(mForceRepaint) {
						modes.get(MyModelManager.EMT).pintado = false;
						List<Marker> markers = modes.get(MyModelManager.EMT).markers;
						if(markers != null){
							for (int j = 0; j < markers.size(); j++) {
								hashMarkers.remove(markers.get(j));
								markers.get(j).remove();
							}
							modes.get(MyModelManager.EMT).markers = null;
						}
					}
				}
			}else{
				modes.get(MyModelManager.EMT).pintar = false;
				modes.get(MyModelManager.EMT).pintado = false;
				List<Marker> markers = modes.get(MyModelManager.EMT).markers;
				if(markers != null){
					for (int j = 0; j < markers.size(); j++) {
						hashMarkers.remove(markers.get(j));
						markers.get(j).remove();
					}
					modes.get(MyModelManager.EMT).markers = null;
				}
			}
			
			// ZONA 7 - Interurbanos (14 o mayor)
			if(zoom >= 14){
				// INTERURBANOS stops show from zoom 14 and are cleared after a move of more than
				// 1800 m from the last filter centre, or on a forced repaint.
				modes.get(MyModelManager.INTERURBANOS).pintar = true;
				if(modes.get(MyModelManager.INTERURBANOS).pintado){
					float results[] = new float[3];
					LatLng lastTarget = modes.get(MyModelManager.INTERURBANOS).getPoisToShowCenter();
					Location.distanceBetween(camera.target.latitude, camera.target.longitude, lastTarget.latitude, lastTarget.longitude, results);
					if(results[0] > InterurbanosRadiousRepaint){
						modes.get(MyModelManager.INTERURBANOS).pintado = false;
						List<Marker> markers = modes.get(MyModelManager.INTERURBANOS).markers;
						if(markers != null){
							for (int j = 0; j < markers.size(); j++) {
								hashMarkers.remove(markers.get(j));
								markers.get(j).remove();
							}
							modes.get(MyModelManager.INTERURBANOS).markers = null;
						}
					}
				}
				
				if(mForceRepaint) {
					modes.get(MyModelManager.INTERURBANOS).pintado = false;
					List<Marker> markers = modes.get(MyModelManager.INTERURBANOS).markers;
					if(markers != null){
						for (int j = 0; j < markers.size(); j++) {
							hashMarkers.remove(markers.get(j));
							markers.get(j).remove();
						}
						modes.get(MyModelManager.INTERURBANOS).markers = null;
					}
				}
				
			}else{
				modes.get(MyModelManager.INTERURBANOS).pintar = false;
				modes.get(MyModelManager.INTERURBANOS).pintado = false;
				List<Marker> markers = modes.get(MyModelManager.INTERURBANOS).markers;
				if(markers != null){
					for (int j = 0; j < markers.size(); j++) {
						hashMarkers.remove(markers.get(j));
						markers.get(j).remove();
					}
					modes.get(MyModelManager.INTERURBANOS).markers = null;
				}
			}
			
			// ZONA 8 - Urbanos otros municipios (14 o mayor)
			if(zoom >= 14){
				// URBANOS_MUNI uses the same thresholds and radii as INTERURBANOS.
				modes.get(MyModelManager.URBANOS_MUNI).pintar = true;
				if(modes.get(MyModelManager.URBANOS_MUNI).pintado){
					float results[] = new float[3];
					LatLng lastTarget = modes.get(MyModelManager.URBANOS_MUNI).getPoisToShowCenter();
					Location.distanceBetween(camera.target.latitude, camera.target.longitude, lastTarget.latitude, lastTarget.longitude, results);
					if(results[0] > InterurbanosRadiousRepaint){
						modes.get(MyModelManager.URBANOS_MUNI).pintado = false;
						List<Marker> markers = modes.get(MyModelManager.URBANOS_MUNI).markers;
						if(markers != null){
							for (int j = 0; j < markers.size(); j++) {
								hashMarkers.remove(markers.get(j));
								markers.get(j).remove();
							}
							modes.get(MyModelManager.URBANOS_MUNI).markers = null;
						}
					}
				}
				
				if(mForceRepaint) {
					modes.get(MyModelManager.URBANOS_MUNI).pintado = false;
					List<Marker> markers = modes.get(MyModelManager.URBANOS_MUNI).markers;
					if(markers != null){
						for (int j = 0; j < markers.size(); j++) {
							hashMarkers.remove(markers.get(j));
							markers.get(j).remove();
						}
						modes.get(MyModelManager.URBANOS_MUNI).markers = null;
					}
				}
				
			}else{
				modes.get(MyModelManager.URBANOS_MUNI).pintar = false;
				modes.get(MyModelManager.URBANOS_MUNI).pintado = false;
				List<Marker> markers = modes.get(MyModelManager.URBANOS_MUNI).markers;
				if(markers != null){
					for (int j = 0; j < markers.size(); j++) {
						hashMarkers.remove(markers.get(j));
						markers.get(j).remove();
					}
					modes.get(MyModelManager.URBANOS_MUNI).markers = null;
				}
			}
		}
 		
		/**
		 * Fill the modes with the markers from the region where we are 
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread so the distance loops over every stop do not block the
			// screen. Only active modes that may draw and are not drawn are filtered.
			for (int i = 0; i < modes.size(); i++) {
				// Solo pintamos las paradas de los modos de transporte activos
				if (modes.get(i).activo && modes.get(i).pintar && (!modes.get(i).pintado)) {
					switch(i){
						case MyModelManager.METRO:
							// Modes without a radius show every stop.
							modes.get(i).setPoisToShow(modes.get(i).getPois());
							break;
						case MyModelManager.EMT:
							// EMT
							List<Stop> todos = modes.get(i).getPois();
							
							// setPoisToShow - (Calcula los puntos que ve y no coje "nuevos")
							List<Stop> pois = new ArrayList<Stop>();
							// Keeps EMT stops closer than 1000 m to the target: a stop at 950 m is
							// kept and one at 1050 m dropped. The target is stored as the centre
							// for the next move check.
							for (int j = 0; j < todos.size(); j++) {
								float results[] = new float[3];
								Location.distanceBetween(camera.target.latitude, camera.target.longitude, todos.get(j).getLatitude(), todos.get(j).getLongitude(), results);
								if(results[0] < EMTRadious){
									pois.add(todos.get(j));
								}
							}
							modes.get(i).setPoisToShow(pois);
							modes.get(i).setPoisToShowCenter(camera.target);
							break;
						case MyModelManager.CERCANIAS:
							// Cercanias
							modes.get(i).setPoisToShow(modes.get(i).getPois());
							break;
						case MyModelManager.METRO_LIGERO:
							// Metro Ligero
							modes.get(i).setPoisToShow(modes.get(i).getPois());
							break;
						case MyModelManager.INTERURBANOS:
							// Interurbanos
							todos = modes.get(i).getPois();
							
							// setPoisToShow - (Calcula los puntos que ve y no coje "nuevos")
							pois = new ArrayList<Stop>();
							// Same filter with the 2500 m radius; a stop 2400 m away is kept.
							for (int j = 0; j < todos.size(); j++) {
								float results[] = new float[3];
								Location.distanceBetween(camera.target.latitude, camera.target.longitude, todos.get(j).getLatitude(), todos.get(j).getLongitude(), results);
								if(results[0] < InterurbanosRadious){
									pois.add(todos.get(j));
								}
							}
							modes.get(i).setPoisToShow(pois);
							modes.get(i).setPoisToShowCenter(camera.target);
							break;	
						case MyModelManager.URBANOS_MUNI:
							// Otros municipios
							pois = new ArrayList<Stop>();
							todos = modes.get(i).getPois();
							for (int j = 0; j < todos.size(); j++) {
								float results[] = new float[3];
								Location.distanceBetween(camera.target.latitude, camera.target.longitude, todos.get(j).getLatitude(), todos.get(j).getLongitude(), results);
								if(results[0] < InterurbanosRadious){
									pois.add(todos.get(j));
								}
							}
							modes.get(i).setPoisToShow(pois);
							modes.get(i).setPoisToShowCenter(camera.target);
							break;
					}
				}
			}
			return null;
		}
		
		/**
		 * Print all the modes marked
		 */
		@Override
		protected void onPostExecute(Void response){
			// Back on the main thread, markers are added. KML layers draw when allowed, not yet
			// drawn and loaded; pintado is set before drawing so the next pass skips them.
			for (ConfigAppKmlInMap configAppKmlInMap : listKmlOtherCategories) {
				if (configAppKmlInMap.isTypeLine()) {
					List<ArrayList<LatLng>> linePoints = configAppKmlInMap.getLinePoints();
					if (configAppKmlInMap.getPintar() && !configAppKmlInMap.getPintado() && (linePoints != null)) {
						configAppKmlInMap.setPintado(true);
						configAppKmlInMap.drawPolylines(map);
					}
				} else {
					List<LatLng> pois = configAppKmlInMap.getPois();
					if (configAppKmlInMap.getPintar() && !configAppKmlInMap.getPintado() && (pois != null)) {
						configAppKmlInMap.setPintado(true);
						configAppKmlInMap.drawMarkers(map);
					}
				}
			}
			
			// Oficinas
			if(pintarOffices && !pintadoOffices){
				// Office markers draw all active offices of the two office kinds, with no radius.
				// The title carries the name, which the info window adapter uses to pick the icon,
				// and the snippet carries opening hours.
				List<Office> temp = ((MyModelManager) VisionCore.core.model).offices;
				List<Office> pois = new ArrayList<Office>();
				for (int i = 0; i < temp.size(); i++) {
					Office office = temp.get(i);
					if(office.isGestion() || office.isInfor()){
						if(office.isActive()){
							pois.add(temp.get(i));
						}
					}
				}
				if(pois != null){
					pintadoOffices = true;
					markersOffices = new ArrayList<Marker>();
					for (int j = 0; j < pois.size(); j++) {
						BitmapDescriptor bd = null;
						// Personalizar iconos para el tipo de POI
						Office office = pois.get(j);
						// An office of both kinds gets the first icon.
						if(office.isGestion()){
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_offices);
						}else if(office.isInfor()){
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_ayuntamientos);
						}
						Marker m = map.addMarker(new MarkerOptions()
								.position(new LatLng(pois.get(j).getLatitude(), pois.get(j).getLongitude()))
								.title(pois.get(j).getName())
								.snippet(pois.get(j).getOpenTime())
								.draggable(false)
								.icon(bd));
						markersOffices.add(m);
					}
				}
			}
			
			// Recargas
			if(pintarRecargas && !pintadoRecargas){
				// Top-up points are the active points of the other two kinds, cut to those within
				// 1000 m of the target; centerRecargas records the target for the next move check.
				List<Office> temp = ((MyModelManager) VisionCore.core.model).offices;
				
				List<Office> todos = new ArrayList<Office>();
				for (int i = 0; i < temp.size(); i++) {
					Office office = temp.get(i);
					if(office.isEstanco() || office.isCajero()){
						if(office.isActive()){
							todos.add(temp.get(i));
						}
					}
				}
				
				// setPoisToShow - (Calcula los puntos que ve y no coje "nuevos")
				List<Office> pois = new ArrayList<Office>();
				for (int j = 0; j < todos.size(); j++) {
					float results[] = new float[3];
					Location.distanceBetween(camera.target.latitude, camera.target.longitude, todos.get(j).getLatitude(), todos.get(j).getLongitude(), results);
					if(results[0] < EMTRadious){
						pois.add(todos.get(j));
					}
				}
				centerRecargas = camera.target;
				
				if(pois != null){
					pintadoRecargas = true;
					markersRecargas = new ArrayList<Marker>();
					for (int j = 0; j < pois.size(); j++) {
						BitmapDescriptor bd = null;
						// Personalizar iconos para el tipo de POI
						Office office = pois.get(j);
						if(office.isEstanco()){
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_recarga);
						}else if(office.isCajero()){
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_cajeros);
						}
						Marker m = map.addMarker(new MarkerOptions()
								.position(new LatLng(pois.get(j).getLatitude(), pois.get(j).getLongitude()))
								.title(pois.get(j).getName())
								.snippet(pois.get(j).getOpenTime())
								.draggable(false)
								.icon(bd));
						markersRecargas.add(m);
					}
				}
			}
			
			// Pinta las paradas en el mapa
			for (int i = 0; i < modes.size(); i++) {
				if(modes.get(i).activo && modes.get(i).pintar && (!modes.get(i).pintado)){
					List<Stop> pois = modes.get(i).getPoisToShow();
					if(pois == null){
						continue;
					}
					modes.get(i).pintado = true;
					List<Marker> markers = new ArrayList<Marker>();
					for (int j = 0; j < pois.size(); j++) {
						BitmapDescriptor bd = null;
						// Personalizar iconos para el tipo de POI
						switch (i) {
						case MyModelManager.METRO:
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_metro);
							break;
						case MyModelManager.EMT:
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_emt);
							break;
						case MyModelManager.CERCANIAS:
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_cercanias);
							break;
						case MyModelManager.METRO_LIGERO:
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_metro_ligero);
							break;
						case MyModelManager.INTERURBANOS:
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_interurbano);
							break;
						case MyModelManager.URBANOS_MUNI:
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_interurbano_otro_municipio);
							break;
						}
						Marker m = map.addMarker(new MarkerOptions()
								.position(new LatLng(pois.get(j).getLatitude(), pois.get(j).getLongitude()))
								.title(pois.get(j).getCodStop() + " - " + pois.get(j).getName())
								.draggable(false)
								.icon(bd));
						markers.add(m);
						hashMarkers.put(m, pois.get(j));
					}
					modes.get(i).markers = markers;
				}
				// Memory figures are logged once per mode, drawn or not.
				logMemory();
			}
			
			// Completes a search: the marker whose Stop equals the searched one gets its info
			// window, then the stop panel opens unless the flag says it is already open. Both
			// flags are reset here.
			if(showInfoView ){
				showInfoView = false;
				Iterator<Marker> it = hashMarkers.keySet().iterator();
				while(it.hasNext()){
					Marker m = it.next();
					if(hashMarkers.get(m).equals(selectedPoi)){
						m.showInfoWindow();
					}
				}
				if (!dontShowStopDetail) {
					menuParada(selectedPoi);
				} else {
					dontShowStopDetail = false;
				}
				
				selectedPoi = null;
			}
			
			// KML changes found at startup are applied once: a full-screen loading view covers the
			// map while configChange runs on a background thread, and it is hidden again through
			// the main looper.
			if (isNeedRefreshMapBecauseKmlsChange) {
				isNeedRefreshMapBecauseKmlsChange = false;
				layoutCargandoFullScreen.setVisibility(View.VISIBLE);
				
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						((MyModelManager) VisionCore.core.model).configChange(getApplicationContext());
						new Handler(getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								layoutCargandoFullScreen.setVisibility(View.INVISIBLE);
								
							}
						});
					}
				});
				t.start();
			}
		}
	}


	/**
	 * Class called to create text when we click on the stop
	 *
	 */
	private class CustomInfoWindowAdapter implements InfoWindowAdapter{
		/**
		 * Builds the whole info window for a marker. KML point markers are checked first, then
		 * office and top-up markers, and anything else is treated as a stop from hashMarkers. Any
		 * exception yields an empty View.
		 */
		@SuppressLint("NewApi")
		@Override
		public View getInfoWindow(Marker marker) {
			Context ctx = MainActivity.this;
			
			try{
				List<ConfigAppKmlInMap> listKmlOtherCategories = ((MyModelManager) VisionCore.core.model).listKmlOtherCategoriesData;
				if (listKmlOtherCategories != null) {
					for (ConfigAppKmlInMap configAppKmlInMap : listKmlOtherCategories) {
						if (!configAppKmlInMap.isTypeLine()) {
							List<Marker> markers = configAppKmlInMap.getMarkers();
							for (int j = 0; j < markers.size(); j++) {
								Marker kmlMarker = markers.get(j);
								if(kmlMarker.equals(marker)){
									LinearLayout pop = (LinearLayout) View.inflate(ctx, R.layout.custom_info_window_kmls, null);
									LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									// Margins go through VisionUtils.scalePixels so they scale
									// with the screen.
									p.setMargins(VisionUtils.scalePixels(10), VisionUtils.scalePixels(20), VisionUtils.scalePixels(10), 0);
									pop.setLayoutParams(p);
									
									ImageView img = (ImageView)pop.findViewById(R.id.icon);
									// The icon is read from a file path that the KML layer gives
									// for this marker's position.
									img.setImageDrawable(Drawable.createFromPath(configAppKmlInMap.getIconPathFromLatLng(markers.get(j).getPosition())));
									
									String titleOfMarker = marker.getTitle();
									String descriptionOfMarker = "";
									descriptionOfMarker = marker.getSnippet();
									
									TextView title = (TextView)pop.findViewById(R.id.title);
									TextView description = (TextView)pop.findViewById(R.id.kml_description);
									// Tags are stripped from the title, so "<b>Name</b>" becomes
									// "Name", while the description below is rendered as HTML.
									title.setText(titleOfMarker.replaceAll("\\<[^>]*>",""));	
									
									description.setText(Html.fromHtml(descriptionOfMarker));
									return pop;
								}
							}
							
						}
						
					}
				}
				
				if(markersOffices != null){
					for (int i = 0; i < markersOffices.size(); i++) {
						if(markersOffices.get(i).equals(marker)){
							LinearLayout pop = (LinearLayout) View.inflate(ctx, R.layout.custom_info_window_office, null);
							LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							p.setMargins(VisionUtils.scalePixels(10), VisionUtils.scalePixels(20), VisionUtils.scalePixels(10), 0);
							pop.setLayoutParams(p);
							
							ImageView img = (ImageView)pop.findViewById(R.id.icon);
							
							String titleOfMarker = marker.getTitle();
							// The icon is chosen from the marker title through Office helpers,
							// since only the marker is available here.
							if(Office.isMarkerTitleGestion(titleOfMarker)){
								img.setImageResource(R.drawable.icon_offices);
							}else if(Office.isMarkerTitleInfor(titleOfMarker)){
								img.setImageResource(R.drawable.icon_ayuntamientos);
							}
							
							TextView title = (TextView)pop.findViewById(R.id.title);
							TextView subtitle = (TextView)pop.findViewById(R.id.subtitle);
							title.setText(titleOfMarker);	
							subtitle.setText(marker.getSnippet());
							return pop;
						}
					}
				}
				
				if(markersRecargas != null){
					for (int i = 0; i < markersRecargas.size(); i++) {
						if(markersRecargas.get(i).equals(marker)){
							LinearLayout pop = (LinearLayout) View.inflate(ctx, R.layout.custom_info_window_office, null);
							LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							p.setMargins(VisionUtils.scalePixels(10), VisionUtils.scalePixels(20), VisionUtils.scalePixels(10), 0);
							pop.setLayoutParams(p);
							
							ImageView img = (ImageView)pop.findViewById(R.id.icon);
							
							String titleOfMarker = marker.getTitle();
							if(Office.isMarkerTitleEstanco(titleOfMarker)){
								img.setImageResource(R.drawable.icon_recarga);
							}else if(Office.isMarkerTitleCajero(titleOfMarker)){
								img.setImageResource(R.drawable.icon_cajeros);
							}
							
							TextView title = (TextView)pop.findViewById(R.id.title);
							TextView subtitle = (TextView)pop.findViewById(R.id.subtitle);
							title.setText(titleOfMarker);	
							subtitle.setText(marker.getSnippet());
							return pop;
						}
					}
				}
				
				// Mode index comes from matching the stop's mode code against the mode list; no
				// match leaves 0.
				Stop stop = hashMarkers.get(marker);
				
				LinearLayout pop = (LinearLayout) View.inflate(ctx, R.layout.custom_info_window, null);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				p.setMargins(VisionUtils.scalePixels(10), VisionUtils.scalePixels(20), VisionUtils.scalePixels(10), 0);
				pop.setLayoutParams(p);
				
				TextView title = (TextView)pop.findViewById(R.id.title);
				ImageView cat = (ImageView)pop.findViewById(R.id.cat);
				LinearLayout lineas = (LinearLayout)pop.findViewById(R.id.lines);
				LinearLayout lineas2 = (LinearLayout)pop.findViewById(R.id.lines2);
				lineas2.setVisibility(View.GONE);
				
				int mode = 0;
				List<Mode> modes = ((MyModelManager) VisionCore.core.model).modes;
				for (int i = 0; i < modes.size(); i++) {
					if (stop.getCodMode().equals(modes.get(i).getCode())) {
						mode = i;
						break;
					}
				}
				switch (mode) {
				case MyModelManager.METRO:
					cat.setImageResource(R.drawable.icon_metro_ar);
					title.setText(stop.getName());
					
					List<String> codLines = stop.getCodLines();
					// Line icons fill a first row of seven. For 9 lines, icons 0 to 6 go in the
					// first row and 7 and 8 in the second row, which is shown only when there are
					// more than 7 lines.
					if(codLines.size() > 7){
						lineas2.setVisibility(View.VISIBLE);
					}
					for (int i = 0; i < codLines.size(); i++) {
						 // The icon is found by name, "icon_" plus the lowercased line code. A
						 // missing drawable gives 0 and the line is skipped.
						 int id = ctx.getResources().getIdentifier("icon_" + codLines.get(i).toLowerCase(), "drawable", ctx.getPackageName());
						 if(id > 0){
							 ImageView img = new ImageView(ctx);
							 LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							 img.setLayoutParams(p2);
							 img.setImageResource(id);
							 if (i > 6){
								 lineas2.addView(img);
							 }else{
								 lineas.addView(img);
							 }
						 }
					}
					break;
				// EMT stops show the short code in the title and their lines as short descriptions
				// joined with " - ".
				case MyModelManager.EMT:
					cat.setImageResource(R.drawable.icon_emt_ar);
					title.setText(stop.getShortCodStop()+" - "+stop.getName());
					
					codLines = stop.getCodLines();
					
					TextView text = new TextView(ctx);
					LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					text.setLayoutParams(p2);
					text.setTextColor(Color.WHITE);
					
					String texto = "";
					
					List<Line> lines = modes.get(mode).getLines();
					
					if (lines!=null) {
						for (int i = 0; i < codLines.size(); i++) {
							for (int j = 0; j < lines.size(); j++) {
								if(codLines.get(i).equals(lines.get(j).getCodLine())){
									if(i==0){
										texto = lines.get(j).getShortDescription();
									}
									else{
										texto = texto+" - "+lines.get(j).getShortDescription();
									}
									break;
								}
							}					 
						}
					}
					
					text.setText(texto);
					lineas.addView(text);
					break;
				case MyModelManager.CERCANIAS:
					cat.setImageResource(R.drawable.icon_cercanias);
					title.setText(stop.getName());
					
					codLines = stop.getCodLines();
					if(codLines.size() > 7){
						lineas2.setVisibility(View.VISIBLE);
					}
					for (int i = 0; i < codLines.size(); i++) {
						 int id = ctx.getResources().getIdentifier("icon_" + codLines.get(i).toLowerCase(), "drawable", ctx.getPackageName());
						 if(id > 0){
							 ImageView img = new ImageView(ctx);
							 LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							 img.setLayoutParams(p3);
							 img.setImageResource(id);
							 if (i > 6){
								 lineas2.addView(img);
							 }else{
								 lineas.addView(img);
							 }
						 }
					}
					break;
				case MyModelManager.METRO_LIGERO:
					cat.setImageResource(R.drawable.icon_metro_ligero_ar);
					title.setText(stop.getName());
					
					codLines = stop.getCodLines();
					if(codLines.size() > 7){
						lineas2.setVisibility(View.VISIBLE);
					}
					for (int i = 0; i < codLines.size(); i++) {
						 int id = ctx.getResources().getIdentifier("icon_" + codLines.get(i).toLowerCase(), "drawable", ctx.getPackageName());
						 if(id > 0){
							 ImageView img = new ImageView(ctx);
							 LinearLayout.LayoutParams p4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							 img.setLayoutParams(p4);
							 img.setImageResource(id);
							 if (i > 6){
								 lineas2.addView(img);
							 }else{
								 lineas.addView(img);
							 }
						 }
					}
					break;
				// Each INTERURBANOS line is looked up among INTERURBANOS lines first and then
				// among URBANOS_MUNI lines, since a stop can serve both.
				case MyModelManager.INTERURBANOS:
					cat.setImageResource(R.drawable.icon_interurbano_ar);
					title.setText(stop.getShortCodStop()+" - "+stop.getName());
					
					codLines = stop.getCodLines();
					
					text = new TextView(ctx);
					p2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					text.setLayoutParams(p2);
					text.setTextColor(Color.WHITE);
					texto = "";
					
					List<Line> lines_interurbanos = modes.get(MyModelManager.INTERURBANOS).getLines();
					List<Line> lines_otrosmunicipios = modes.get(MyModelManager.URBANOS_MUNI).getLines();
					
					for (int i = 0; i < codLines.size(); i++) {
						Boolean encontrado2 = false;
						if (lines_interurbanos != null) {
							for (int j = 0; j < lines_interurbanos.size(); j++) {
								if(codLines.get(i).equals(lines_interurbanos.get(j).getCodLine())){
									if(i==0){
										texto = lines_interurbanos.get(j).getShortDescription();
									}
									else{
										texto = texto+" - "+lines_interurbanos.get(j).getShortDescription();
									}
									encontrado2 = true;
									break;
								}
							}
						}
						if (!encontrado2) {
							if (lines_otrosmunicipios != null) {
								for (int j = 0; j < lines_otrosmunicipios.size(); j++) {
									if(codLines.get(i).equals(lines_otrosmunicipios.get(j).getCodLine())){
										if(i==0){
											texto = lines_otrosmunicipios.get(j).getShortDescription();
										}
										else{
											texto = texto+" - "+lines_otrosmunicipios.get(j).getShortDescription();
										}
										
										break;
									}
								}
							}
						}
					}
					
					text.setText(texto);
					lineas.addView(text);
					break;
				// URBANOS_MUNI stops use the same two lists, INTERURBANOS first.
				case MyModelManager.URBANOS_MUNI:
					cat.setImageResource(R.drawable.icon_interurbano_otro_municipio_ar);
					title.setText(stop.getShortCodStop()+" - "+stop.getName());
					
					codLines = stop.getCodLines();
					
					text = new TextView(ctx);
					p2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					text.setLayoutParams(p2);
					text.setTextColor(Color.WHITE);
					texto = "";
					
					lines = modes.get(MyModelManager.INTERURBANOS).getLines();
					lines_otrosmunicipios = modes.get(MyModelManager.URBANOS_MUNI).getLines();
					
					for (int i = 0; i < codLines.size(); i++) {
						Boolean encontrado = false;
						for (int j = 0; j < lines.size(); j++) {
							if(codLines.get(i).equals(lines.get(j).getCodLine())){
								if(i==0){
									texto = lines.get(j).getShortDescription();
								}
								else{
									texto = texto+" - "+lines.get(j).getShortDescription();
								}
								encontrado = true;
								break;
							}
						}
						if (!encontrado) {
							for (int j = 0; j < lines_otrosmunicipios.size(); j++) {
								if(codLines.get(i).equals(lines_otrosmunicipios.get(j).getCodLine())){
									if(i==0){
										texto = lines_otrosmunicipios.get(j).getShortDescription();
									}
									else{
										texto = texto+" - "+lines_otrosmunicipios.get(j).getShortDescription();
									}
									
									break;
								}
							}
						}
						
					}
					
					text.setText(texto);
					lineas.addView(text);
					break;
				}
				// Access "1" or "2" shows the accessible icon; any other value hides it.
				if(stop.getAccess().equals("2") ||  stop.getAccess().equals("1")){
					pop.findViewById(R.id.adaptado).setVisibility(View.VISIBLE);
				}else{
					pop.findViewById(R.id.adaptado).setVisibility(View.GONE);
				}
				
				// Night service "1" shows the night icon.
				if(stop.getNightLinesService().equals("1")){
					pop.findViewById(R.id.buho).setVisibility(View.VISIBLE);
					
				} else {
					pop.findViewById(R.id.buho).setVisibility(View.GONE);
				}
				
				// Park "1" and "2" pick one of two parking icons; any other value hides both.
				if(stop.getPark().equals("1")){
					pop.findViewById(R.id.parking1).setVisibility(View.VISIBLE);
					pop.findViewById(R.id.parking2).setVisibility(View.GONE);
					
				}else{
					if(stop.getPark().equals("2")){
						pop.findViewById(R.id.parking1).setVisibility(View.GONE);
						pop.findViewById(R.id.parking2).setVisibility(View.VISIBLE);
					}
					else{
						pop.findViewById(R.id.parking1).setVisibility(View.GONE);
						pop.findViewById(R.id.parking2).setVisibility(View.GONE);
					}
				}
				
				return pop;
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			return new View(ctx);
		}

		/**
		 * The Maps library consults getInfoContents only when getInfoWindow returns null, which
		 * never happens here.
		 */
		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	}
	
	/**
	 * Update the vehicles of the route
	 *
	 */
	private class ActualizarRutaTask extends AsyncTask<Void,Void,Void>{
		/**
		 * One refresh of the route's vehicles: doInBackground fetches positions, and onPostExecute
		 * swaps the old markers for new ones. A null response keeps the previous markers.
		 */
		VehicleLocationsResponse res;
		Context ctx;
		List<KmlResponse> set;
		List<Mode> modes;
		/**
		 * Mode index found by DrawRutaTask, passed in so no lookup is repeated.
		 */
		int mode = 0;
		String codMode;
		Line line;
		LineItinerary itinerary;
		String codStop;
		
		public ActualizarRutaTask(String codMode, Line line, LineItinerary itinerary, int mode, String codStop){
			this.codMode = codMode;
			this.line = line;
			this.itinerary = itinerary;
			this.mode = mode;
			this.codStop = codStop;
			
			this.ctx = MainActivity.this;
		}
		
		@Override
		protected void onPreExecute(){
			MyModelManager modelManager = (MyModelManager) VisionCore.core.model;
			this.modes = modelManager.modes;
		}
		
		/**
		 * Prepare the route stops
		 */
		@Override
		protected void onPostExecute(Void response){
			
			if(res != null){
				BitmapDescriptor bd;
				
				// Old vehicle markers are removed only once a new response has arrived.
				if(markersRuta != null){
						while (markersRuta.size() > 0) {
							markersRuta.get(0).remove();
							markersRuta.remove(0);
						}
				}
				List<VehicleLocation> vehicles = res.getVehicleLocations();
				for (int i = 0; i < vehicles.size(); i++) {
					bd = null;
					switch (mode) {
					case MyModelManager.METRO://-> Si es metro!
						// Icon by line and direction, named "l_" plus the lowercased line code,
						// "_vehiculo_" and the direction, with the mode icon when no drawable
						// exists.
						int id = ctx.getResources().getIdentifier("l_" + line.getCodLine().toLowerCase()+"_vehiculo_"+itinerary.getDirection(), "drawable", ctx.getPackageName());
						if(id > 0){
							bd = BitmapDescriptorFactory.fromResource(id);
						}else{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_metro);
						}
						break;
					case MyModelManager.EMT:
						if(itinerary.getDirection().equals("2"))
						{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_emt_vehiculo_2);
						}
						else
						{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_emt_vehiculo_1);
						}
						break;
					case MyModelManager.CERCANIAS://-> Si es cercanias
						id = ctx.getResources().getIdentifier("c_" + line.getCodLine().toLowerCase()+"_vehiculo_"+itinerary.getDirection(), "drawable", ctx.getPackageName());
						if(id > 0){
							bd = BitmapDescriptorFactory.fromResource(id);
						}else{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_cercanias);
						}
						break;
					case MyModelManager.METRO_LIGERO://-> Si es metro_ligero
						id = ctx.getResources().getIdentifier("ml_" + line.getCodLine().toLowerCase()+"_vehiculo_"+itinerary.getDirection(), "drawable", ctx.getPackageName());
						if(id > 0){
							bd = BitmapDescriptorFactory.fromResource(id);
						}else{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_metro_ligero);
						}
						break;
					case MyModelManager.INTERURBANOS:
						if(itinerary.getDirection().equals("2"))
						{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_interurbano_vehiculo_2);
						}
						else
						{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_interurbano_vehiculo_1);
						}
						break;
					case MyModelManager.URBANOS_MUNI:
						if(itinerary.getDirection().equals("2"))
						{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_interurbano_otros_municipios_vehiculo_2);
						}
						else
						{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_interurbano_otros_municipios_vehiculo_1);
						}
						break;
					}
					
					// Direction "2" anchors the icon by its left edge and any other direction by
					// its right edge, both at vertical centre, so the two directions sit on
					// opposite sides of the point.
					float w = 1;
					if(itinerary.getDirection().equals("2")){
						w=0;
					}
					
					Marker m = map.addMarker(new MarkerOptions()
							.position(new LatLng(vehicles.get(i).getLatitude(), vehicles.get(i).getLongitude()))
							.title(vehicles.get(i).getCodVehicle())
							.draggable(false)
							.icon(bd)
							.anchor(w, (float)0.5));
					markersRuta.add(m);
				}
			}
			
			// If the route was removed while this task was fetching, the markers just added are
			// removed again.
			if(!bRuta){
				synchronized (markersRuta) {
					while (markersRuta.size() > 0) {
						markersRuta.get(0).remove();
						markersRuta.remove(0);
					}
				}
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {	
			// Network call, off the main thread.
			res = WebServices.getVehicles(codMode, line.getCodLine(), itinerary.getCodItinerary(), codStop);		
			return null;
		}
	}
	
	/**
	 * Draw route
	 *
	 */
	private class DrawRutaTask extends AsyncTask<Void,Void,Void>{
		/**
		 * Draws the chosen itinerary's path and its vehicles, then starts the refresh thread. The
		 * mode index, the colour and the segment point arrays are computed in doInBackground.
		 */
		VehicleLocationsResponse res;
		Context ctx;
		List<KmlResponse> set;
		List<LatLng[]> points;
		List<Mode> modes;
		int mode = 0;
		float width = 5;
		int color = Color.BLACK;
		
		String codMode;
		Line line;
		LineItinerary itinerary;
		String codStop;
		
		public DrawRutaTask(String codMode, Line line, LineItinerary itinerary, String codStop){
			this.codMode = codMode;
			this.line = line;
			this.itinerary = itinerary;
			this.codStop = codStop;
			
			this.ctx = MainActivity.this;
		}
		
		@Override
		protected void onPreExecute(){
			// removeRuta stops any previous refresh thread and clears its markers and lines before
			// the new route is drawn.
			removeRuta();
			
			if(markersRuta == null)markersRuta = new ArrayList<Marker>();
			
			synchronized (markersRuta) {
				while (markersRuta.size() > 0) {
					markersRuta.get(0).remove();
					markersRuta.remove(0);
				}
			}
			
			if(polylinesRuta == null)polylinesRuta = new ArrayList<Polyline>();
			while (polylinesRuta.size() > 0) {
				polylinesRuta.get(0).remove();
				polylinesRuta.remove(0);
			}
			
			MyModelManager modelManager = (MyModelManager) VisionCore.core.model;
			this.modes = modelManager.modes;
			
			// The loading bar stays up until onPostExecute.
			layoutCargando.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(Void response){
			
			// Vehiculos
			if(res != null){
				BitmapDescriptor bd;
				List<VehicleLocation> vehicles = res.getVehicleLocations();
				for (int i = 0; i < vehicles.size(); i++) {
					bd = null;
					// Direction "0" is rewritten as "1" on the shared itinerary, so icon names,
					// the anchor and later refreshes all use "1".
					if(itinerary.getDirection().equals("0")){
						itinerary.setDirection("1");
					}
					switch (mode) {
					case MyModelManager.METRO://-> Si es metro!
						int id = ctx.getResources().getIdentifier("l_" + line.getCodLine().toLowerCase()+"_vehiculo_"+itinerary.getDirection(), "drawable", ctx.getPackageName());
						if(id > 0){
							bd = BitmapDescriptorFactory.fromResource(id);
						}else{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_metro);
						}
						break;
					case MyModelManager.EMT:
						if(itinerary.getDirection().equals("2"))
						{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_emt_vehiculo_2);
						}
						else
						{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_emt_vehiculo_1);
						}
						break;
					case MyModelManager.CERCANIAS://-> Si es cercanias
						id = ctx.getResources().getIdentifier("c_" + line.getCodLine().toLowerCase()+"_vehiculo_"+itinerary.getDirection(), "drawable", ctx.getPackageName());
						if(id > 0){
							bd = BitmapDescriptorFactory.fromResource(id);
						}else{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_cercanias);
						}
						break;
					case MyModelManager.METRO_LIGERO://-> Si es metro ligero!
						id = ctx.getResources().getIdentifier("ml_" + line.getCodLine().toLowerCase()+"_vehiculo_"+itinerary.getDirection(), "drawable", ctx.getPackageName());
						if(id > 0){
							bd = BitmapDescriptorFactory.fromResource(id);
						}else{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_metro_ligero);
						}
						break;
					case MyModelManager.INTERURBANOS:
						if(itinerary.getDirection().equals("2"))
						{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_interurbano_vehiculo_2);
						}
						else
						{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_interurbano_vehiculo_1);
						}
						break;
					case MyModelManager.URBANOS_MUNI:
						if(itinerary.getDirection().equals("2"))
						{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_interurbano_otros_municipios_vehiculo_2);
						}
						else
						{
							bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_interurbano_otros_municipios_vehiculo_1);
						}
						
						break;
					}
					float w = 1;
					if(itinerary.getDirection().equals("2")){
						w=0;
					}
					
					Marker m = map.addMarker(new MarkerOptions()
							.position(new LatLng(vehicles.get(i).getLatitude(), vehicles.get(i).getLongitude()))
							.title(vehicles.get(i).getCodVehicle())
							.draggable(false)
							.icon(bd)
							.anchor(w, (float)0.5));
					markersRuta.add(m);
				}
			}else{
				Log.i("CRTM", "Dont have vehicle location");
			}
			
			// Ruta: points holds the loaded segments only, in order
			for (int j = 0, k = 0; j < set.size(); j++) {
				if(set.get(j) != null){
					Polyline p = map.addPolyline(new PolylineOptions()
							.add(points.get(k++))
							.color(color)
							.width(width));
					polylinesRuta.add(p);
					
				}
			}
			
			// All segments use the last colour set in doInBackground.
			layoutCargando.setVisibility(View.INVISIBLE);
			
			// Thread actualiza las rutas!
			bRuta = true;
			// The thread waits 100 × 200 ms = 20 s between refreshes and checks bRuta every 200
			// ms, so removeRuta ends it within 200 ms. The task is posted to the main thread,
			// where AsyncTask must be started, and bRuta is checked again there.
			tRuta = new Thread(new Runnable() {

				@Override
				public void run() {
					while(bRuta){
						for (int i = 0; i < 100; i++) {
							if(!bRuta) return;
							try {
								Thread.sleep(200);
							} catch (Exception e) {
								
							}
						}
						if(bRuta){
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									if(bRuta){
										new ActualizarRutaTask(codMode, line, itinerary, mode, codStop).execute();
									}
								}
							});
						}
					}
				}
			});
			tRuta.start();
		}
		
		@Override
		protected Void doInBackground(Void... params) {	
			// Vehicles and KML segments are both loaded here; then the mode index is found by
			// matching the mode code.
			res = WebServices.getVehicles(codMode, line.getCodLine(), itinerary.getCodItinerary(), codStop);		
			set = itinerary.getKml(MainActivity.this, true, false);
			points = new ArrayList<LatLng[]>();
			for (int i = 0; i < modes.size(); i++) {
				if(modes.get(i).getCode().equals(codMode)){
					mode = i;
					break;
				}
			}
			for (int j = 0; j < set.size(); j++) {
				if(set.get(j) != null){
					List<LatLng> temp = set.get(j).getPoints();
					LatLng[] points = new LatLng[temp.size()];
					temp.toArray(points);
					
					switch (mode) {
					case MyModelManager.METRO://-> Si es metro!
						// METRO, CERCANIAS and METRO_LIGERO take a colour resource named "c_" plus
						// the lowercased line code; the other modes use fixed colours.
						color = getResources().getColor(getResources().getIdentifier("c_" + line.getCodLine().toLowerCase(), "color", getApplicationContext().getPackageName()));
						break;
					case MyModelManager.EMT:
						color = getResources().getColor(R.color.emt);
						break;
					case MyModelManager.CERCANIAS://-> Si es cercanias
						color = getResources().getColor(getResources().getIdentifier("c_" + line.getCodLine().toLowerCase(), "color", getApplicationContext().getPackageName()));
						break;
					case MyModelManager.METRO_LIGERO://-> Si es metro ligero
						color = getResources().getColor(getResources().getIdentifier("c_" + line.getCodLine().toLowerCase(), "color", getApplicationContext().getPackageName()));
						break;
					case MyModelManager.INTERURBANOS:
						color = getResources().getColor(R.color.interurbano);
						break;
					case MyModelManager.URBANOS_MUNI:
						color = getResources().getColor(R.color.urbano_municipios);
						break;
					}
					this.points.add(points);
				}
				
			}
			
			return null;
		}
	}
	
	/**
	 * Removes the selector's path lines from the map on the main thread, then clears the polyline
	 * references kept on itineraries of active modes on a background thread.
	 */
	private void removeAllPath(){
		while (polylines.size() > 0) {
			polylines.get(0).remove();
			polylines.remove(0);
		}
		
		// Quita las polilíneas de los itinerarios cargados en memoria
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				List<Mode> modes = ((MyModelManager) VisionCore.core.model).modes;
				for (int i = 0; i < modes.size(); i++) {
					if(modes.get(i).activo){
						List<Line> lines = modes.get(i).getLines();
						for (int j = 0; j < lines.size(); j++) {
							List<LineItinerary> itineraries = lines.get(j).getItineraries(MainActivity.this);
							for (int m = 0; m < itineraries.size(); m++) {
								if(itineraries.get(m).polyline!=null){
									Log.d("CRTM","removeAllPath - Itinerario ya estaba cargado en memoria ponemos polilínea a null");
									itineraries.get(m).polyline = null;
								}
							}
						}
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * bRuta is cleared first, so the refresh loop and any pending post stop; interrupt wakes the
	 * sleep early. Lists are created if null so later code can use them.
	 */
	private void removeRuta(){
		bRuta = false;
		if(tRuta != null){
			tRuta.interrupt();
		}
		
		if(markersRuta == null) markersRuta = new ArrayList<Marker>();
		while (markersRuta.size() > 0) {
			markersRuta.get(0).remove();
			markersRuta.remove(0);
		}
		
		if(polylinesRuta == null) polylinesRuta = new ArrayList<Polyline>();
		while (polylinesRuta.size() > 0) {
			polylinesRuta.get(0).remove();
			polylinesRuta.remove(0);
		}
	}
	
	/**
	 * Draw path
	 *
	 */
	private class DrawPathTask extends AsyncTask<Void,Void,Void>{
		/**
		 * Draws one itinerary's path from its KML segments and fits the camera to the path.
		 * Colours and bounds are computed off the main thread.
		 */
		LineItinerary iti;
		List<KmlResponse> set;
		List<LatLng[]> points;
		List<Mode> modes;
		int mode;
		float width = 5;
		int color = Color.BLACK;
		
		/**
		 * Bounding box of all loaded points, grown in doInBackground.
		 */
		double maxlat;
		double maxlon;
		double minlat;
		double minlon;
		
		Line line;
		
		/**
		 * Finds the mode index and line owning the itinerary by its code among active modes; mode
		 * stays -1 if none matches, and no colour case applies then.
		 */
		public DrawPathTask(LineItinerary itinerary){
			this.iti = itinerary;
			MyModelManager modelManager = (MyModelManager) VisionCore.core.model;
			modes = modelManager.modes;
			mode = -1;
			for (int i = 0; i < modes.size(); i++) {
				if(modes.get(i).activo){
					List<Line> lines = modes.get(i).getLines();
					for (int j = 0; j < lines.size(); j++) {
						List<LineItinerary> itineraries = lines.get(j).getItineraries(MainActivity.this);
						for (int m = 0; m < itineraries.size(); m++) {
							if(itineraries.get(m).getCodItinerary().equals(itinerary.getCodItinerary())){
								mode = i;
								line = lines.get(j);
								break;
							}
						}
						// The inner break leaves only the itinerary loop, so each outer loop
						// checks mode to stop as well.
						if(mode != -1) break;
					}
					if(mode != -1) break;
				}
			}
		}
		
		@Override
		protected void onPreExecute(){
			layoutCargando.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... params) {	
			// For points (40.1, -3.7) and (40.3, -3.5) the bounds end as min 40.1, -3.7 and max
			// 40.3, -3.5.
			set = iti.getKml(MainActivity.this, true, false);
			points = new ArrayList<LatLng[]>();
			for (int j = 0; j < set.size(); j++) {
				if(set.get(j) != null){
					List<LatLng> temp = set.get(j).getPoints();
					LatLng[] points = new LatLng[temp.size()];
					temp.toArray(points);
					
					for (int i = 0; i < points.length; i++) {
						// The first point of the first loaded segment seeds the bounds, and every
						// later point widens them.
						if(i==0 && this.points.isEmpty()){
							maxlat = points[i].latitude;
							minlat = points[i].latitude;
							maxlon = points[i].longitude;
							minlon = points[i].longitude;
						}else{
							maxlat = Math.max(maxlat, points[i].latitude);
							minlat = Math.min(minlat, points[i].latitude);
							maxlon = Math.max(maxlon, points[i].longitude);
							minlon = Math.min(minlon, points[i].longitude);
						}
					}
					
					
					switch (mode) {
					case MyModelManager.METRO://-> Si es metro!
						color = getResources().getColor(getResources().getIdentifier("c_" + line.getCodLine().toLowerCase(), "color", getApplicationContext().getPackageName()));
						
						break;
					case MyModelManager.EMT://-> Si es EMT
						color = getResources().getColor(R.color.emt);
						
						break;
					case MyModelManager.CERCANIAS://-> Si es cercanias
						color = getResources().getColor(getResources().getIdentifier("c_" + line.getCodLine().toLowerCase(), "color", getApplicationContext().getPackageName()));
						
						break;
					case MyModelManager.METRO_LIGERO://-> Si es metro ligero
						color = getResources().getColor(getResources().getIdentifier("c_" + line.getCodLine().toLowerCase(), "color", getApplicationContext().getPackageName()));
						
						break;
					case MyModelManager.INTERURBANOS:
						color = getResources().getColor(R.color.interurbano);
						
						break;
					case MyModelManager.URBANOS_MUNI:
						color = getResources().getColor(R.color.urbano_municipios);
						
						break;
					}
					this.points.add(points);
				}
				
			}
			
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void response){
			
			// One slot per KML segment; null segments leave a null slot. points holds the loaded
			// segments only, in order.
			iti.polyline = new Polyline[set.size()];
			for (int j = 0, k = 0; j < set.size(); j++) {
				if(set.get(j) != null){
					Polyline p = map.addPolyline(new PolylineOptions()
							.add(points.get(k++))
							.color(color)
							.width(width));
					// Lines go into the static list so removeAllPath can remove them later.
					polylines.add(p);
					iti.polyline[j] = p;
				}
			}
			
			try {
				LatLng latLng = new LatLng(minlat, minlon);
				LatLng latLng2 = new LatLng(maxlat, maxlon);
				
				DisplayMetrics dm = new DisplayMetrics();
				((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
				
				// The bounds are fitted into 80% of the screen width and height with no padding.
				map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(latLng, latLng2), (int)(dm.widthPixels*0.8f), (int)(dm.heightPixels*0.8f), 0));
			}catch (Exception e) {
				// A failed camera fit is caught so the loading bar is still hidden below.
				e.printStackTrace();
			}
			
			layoutCargando.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * Search POI
	 *
	 */
	private class SearchPoiTask extends AsyncTask<Void,Void,Void>{
		/**
		 * Finds the stop nearest to the user, in every active mode or in one chosen mode, then
		 * hands it to DrawStopsTask through the camera move.
		 */
		Location pos;
		List<Mode> modes;
		int selectedMode;
		Stop searchPoi = null;
		
		public SearchPoiTask(int selectedMode){
			this.selectedMode = selectedMode;
			MyModelManager modelManager = (MyModelManager) VisionCore.core.model;
			this.modes = modelManager.modes;
		}
		
		@Override
		protected void onPreExecute(){
			layoutCargando.setVisibility(View.VISIBLE);
			
			// The location is read on the main thread. Without a fix a toast explains why, and
			// doInBackground finds nothing.
			pos = map.getMyLocation();
			// Comprobar si estamos localizados
			if(pos == null){
				if(VisionGPSManager.isGPSAvailable(MainActivity.this)){
					Toast.makeText(MainActivity.this, Language.getString("mapa.sin_ubicacion"), Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(MainActivity.this, Language.getString("mapa.sin_gps"), Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		@Override
		protected void onPostExecute(Void response){
			if(searchPoi != null){
				selectedPoi = searchPoi;
				showInfoView = true;
				// The camera goes to zoom 16.5 and then to 17. Setting selectedPoi and
				// showInfoView first lets the resulting camera change complete the hand-off.
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(searchPoi.getLatitude(), searchPoi.getLongitude()), zoomPos + 1.5f));
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(searchPoi.getLatitude(), searchPoi.getLongitude()), zoomPos + 2));
			}
			
			layoutCargando.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... params) {	
			// -1 marks that no distance is set yet, so the first stop becomes the baseline. For
			// distances 300, 120 and 450 m, the 120 m stop is kept.
			if(pos != null){
				float distance = -1;
				// Todos
				if(selectedMode == -1){
					for (int i = 0; i < modes.size(); i++) {
						if (modes.get(i).activo) {
							List<Stop> stops = modes.get(i).getPois();
							for (int j = 0; j < stops.size(); j++) {
								if(distance == -1){
									searchPoi = stops.get(j);
									float results[] = new float[3];
									Location.distanceBetween(pos.getLatitude(), pos.getLongitude(), stops.get(j).getLatitude(), stops.get(j).getLongitude(), results);
									distance = results[0];
								}else{
									float results[] = new float[3];
									Location.distanceBetween(pos.getLatitude(), pos.getLongitude(), stops.get(j).getLatitude(), stops.get(j).getLongitude(), results);
									if(results[0] < distance){
										searchPoi = stops.get(j);
										distance = results[0];
									}
								}
							}
						}
					}
				// Un modo seleccionado
				}else{
					// With a chosen mode index, that mode's stops are searched whether or not the
					// mode is active.
					List<Stop> stops = modes.get(selectedMode).getPois();
					for (int j = 0; j < stops.size(); j++) {
						if(distance == -1){
							searchPoi = stops.get(j);
							float results[] = new float[3];
							Location.distanceBetween(pos.getLatitude(), pos.getLongitude(), stops.get(j).getLatitude(), stops.get(j).getLongitude(), results);
							distance = results[0];
						}else{
							float results[] = new float[3];
							Location.distanceBetween(pos.getLatitude(), pos.getLongitude(), stops.get(j).getLatitude(), stops.get(j).getLongitude(), results);
							if(results[0] < distance){
								searchPoi = stops.get(j);
								distance = results[0];
							}
						}
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Buscar POI por codigo
	 *
	 */
	private class SearchPoiByCodeTask extends AsyncTask<Void,Void,Void>{
		/**
		 * Finds a stop by exact code in active modes and hands it to DrawStopsTask like
		 * SearchPoiTask; no match shows a toast.
		 */
		Location pos;
		List<Mode> modes;
		String code;
		Stop searchPoi = null;
		
		public SearchPoiByCodeTask(String code){
			this.code = code;
			MyModelManager modelManager = (MyModelManager) VisionCore.core.model;
			this.modes = modelManager.modes;
		}
		
		@Override
		protected void onPreExecute(){
			layoutCargando.setVisibility(View.VISIBLE);
			pos = map.getMyLocation();
		}
		
		@Override
		protected void onPostExecute(Void response){
			if(searchPoi != null){
				selectedPoi = searchPoi;
				showInfoView = true;
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(searchPoi.getLatitude(), searchPoi.getLongitude()), zoomPos + 1.5f));
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(searchPoi.getLatitude(), searchPoi.getLongitude()), zoomPos + 2));
			}else{
				Toast.makeText(MainActivity.this, Language.getString("localizador.poi_no_encontrado"), Toast.LENGTH_SHORT).show();
			}
			
			layoutCargando.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... params) {	
			// Modes are searched in list order, and the first exact code match ends both loops.
			for (int i = 0; i < modes.size(); i++) {
				if (modes.get(i).activo) {
					List<Stop> stops = modes.get(i).getPois();
					for (int j = 0; j < stops.size(); j++) {
						if(stops.get(j).getCodStop().equals(code)){
							searchPoi = stops.get(j);
							break;
						}
					}
					if(searchPoi != null ){
						break;
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Indices of modes with server-side line changes, filled by the check thread in onCreate and
	 * passed to updateDatabase when the user accepts the update.
	 */
	private ArrayList<Integer> modosActualizar;
	
}
