/*
 * Splash screen that loads saved settings and the transport data, then opens MainActivity.
 * onCreate makes the window full-screen, optionally shows or logs memory limits, and copies the
 * "config" preferences into Configuration and Language. It then starts LoadDataTask. The task
 * creates the VisionCore singleton if needed and loads the data once. It keeps the splash up for
 * at least visibleTime ms, then hands any incoming line and stop codes to MainActivity through
 * static fields and finishes.
 */
package com.zenrilix.ctm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.crtm.mitransporte.R;
import com.belsanex.arcore.VisionConfiguration;
import com.belsanex.arcore.VisionCore;
import com.zenrilix.ctm.ar.MyARManager;
import com.zenrilix.ctm.ar.MyModelManager;
import com.zenrilix.ctm.config.Configuration;
import com.zenrilix.ctm.model.Stop;
import com.zenrilix.ctm.utils.Language;

import java.util.Date;
import java.util.Locale;

/**
 * Actividad principal de Android. Muestra la información del splash mientras se encarga de cargar los datos en memoria
 */
public class SplashActivity extends Activity  implements View.OnClickListener{

	/**
	 * Intent extra keys read in onPostExecute; the stop code is resolved to a Stop before being
	 * passed on.
	 */
	public static final String EXTRA_COD_LINE = "extra_cod_line";
	public static final String EXTRA_COD_STOP = "extra_cod_stop";
	public static final String ACTION_SHOW_STOP = "com.zenrilix.ctm.ACTION_SHOW_STOP";

	/**
	 * Minimum time in ms the splash stays visible, counted from the creation of LoadDataTask.
	 */
	public static int visibleTime = 2000;
	
	private String bannerUrl = "";
	
    public static boolean showMemory = false;
    public static boolean logMemory = true;
    public static String MAX = "0";
    
    
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before setContentView, which is why it precedes the layout being set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.activity_splash);
        
        // Límite de memoria que se puede usar
      
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// maxMemory is in bytes and is converted to MB, so 268435456 becomes 256.
		long allowedMax = Runtime.getRuntime().maxMemory()/1024/1024;
		
		if (showMemory){
			((TextView)findViewById(R.id.memory)).setText(manager.getMemoryClass()+" - "+(int)allowedMax);
		}
		
		
		if (logMemory){
			Log.d("CRTM","Memoria normal disponible: "+manager.getMemoryClass()+" - "+(int)allowedMax);
			// getLargeMemoryClass exists only from API 11, hence the version check.
			if (Build.VERSION.SDK_INT >= 11 )
				Log.d("CRTM","Memoria larga disponible: "+manager.getLargeMemoryClass()+" - "+(int)allowedMax);
		}
		// Runs before the load task so Configuration and Language.actual are set by the time data
		// loading starts.
		CargarConfiguracion();

		// The catch only covers starting the task; failures inside doInBackground happen on the
		// background thread.
		try {  
			new LoadDataTask().execute();
        }
        catch(Exception e){
        	Log.i("CRTM","Ha fallado la carga de datos en memoria");
        	Toast.makeText(this, Language.getString("popup.texto.error.loaddata"), Toast.LENGTH_LONG).show();
        	e.printStackTrace();
        }
    }
    
    /**
     * Carga los datos de configuración
     */
    private void CargarConfiguracion(){
		
		// Missing keys fall back to these defaults: every category true except estancos, and 10
		// for maxCorePoints.
		SharedPreferences userDetails = getApplicationContext().getSharedPreferences("config", MODE_PRIVATE);
		
		Configuration.idioma_es = userDetails.getBoolean("idioma", true);
		Configuration.sw_emt = userDetails.getBoolean("cat_emt", true);
		Configuration.sw_inter = userDetails.getBoolean("cat_inter", true);
		Configuration.sw_urbanos = userDetails.getBoolean("cat_urbanos", true);
		Configuration.sw_metro = userDetails.getBoolean("cat_metro", true);
		Configuration.sw_ligero = userDetails.getBoolean("cat_ligero", true);
		Configuration.sw_cercanias = userDetails.getBoolean("cat_cercanias", true);
		Configuration.sw_offices_gestion = userDetails.getBoolean(Configuration.KEY_OFFICES_GESTION, true);
		Configuration.sw_offices_infor = userDetails.getBoolean(Configuration.KEY_OFFICES_INFOR, true);
		Configuration.sw_estancos = userDetails.getBoolean(Configuration.KEY_ESTANCOS, false);
		Configuration.sw_cajeros = userDetails.getBoolean(Configuration.KEY_CAJEROS, true);
		Configuration.maxCorePoints = userDetails.getInt("numPOIra", 10);
		
		Boolean primera = userDetails.getBoolean("primera", true);
		 
		// Language needs its context set before the language choice below.
		Language.ctx = getApplicationContext();
		
		// On the first run the language comes from the device locale: "es" selects Spanish and any
		// other language English.
		if(primera){
			// On the first run the device locale decides: "es" gives Spanish and anything else
			// gives English, and the result is stored right away.
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")){
				Configuration.idioma_es = true;
				Language.actual = Language.ES;
			}
			else{
				Configuration.idioma_es = false;
				Language.actual = Language.EN;
			}
			savePreferences();
		}else{
			if(Configuration.idioma_es)Language.actual = Language.ES;
			else Language.actual = Language.EN;
		}
		
	}
	
	private void savePreferences(){
		
		SharedPreferences userDetails = getSharedPreferences("config", MODE_PRIVATE);
		  
		SharedPreferences.Editor edit = userDetails.edit();
		// clear() wipes the whole "config" file first, so only the keys written below remain
		// afterwards. commit() writes synchronously.
		edit.clear();
		edit.putBoolean("idioma", Configuration.idioma_es);
		edit.putBoolean("cat_emt", Configuration.sw_emt);
		edit.putBoolean("cat_inter", Configuration.sw_inter);
		edit.putBoolean("cat_urbanos", Configuration.sw_urbanos );
		edit.putBoolean("cat_metro", Configuration.sw_metro);
		edit.putBoolean("cat_ligero", Configuration.sw_ligero);
		edit.putBoolean("cat_cercanias", Configuration.sw_cercanias);
		edit.putBoolean(Configuration.KEY_OFFICES_GESTION, Configuration.sw_offices_gestion);
		edit.putBoolean(Configuration.KEY_OFFICES_INFOR, Configuration.sw_offices_infor);
		edit.putBoolean(Configuration.KEY_ESTANCOS, Configuration.sw_estancos);
		edit.putBoolean(Configuration.KEY_CAJEROS, Configuration.sw_cajeros);
		edit.putInt("numPOIra", Configuration.maxCorePoints);

		edit.commit();
	}
	
	
    
	@Override
	public void onClick(View v) {
	}

	/**
	 * Abre la URL del banner en el navegador, añadiendo el esquema si falta
	 */
	private void openBannerUrl(){
		Intent i = new Intent(Intent.ACTION_VIEW);
		if (!bannerUrl.startsWith("http://") && !bannerUrl.startsWith("https://")){
			bannerUrl = "http://" + bannerUrl;
		}
		i.setData(Uri.parse(bannerUrl));
		startActivity(i);
	}

    
    /*
     * Carga de datos en segundo plano
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {

    	/**
    	 * One timestamp serves both the minimum splash time and the logged load duration.
    	 */
    	private Date d = new Date(); 
    	
    	public LoadDataTask(){}
    	@Override
    	protected void onPreExecute (){

    		// The singleton and its managers are created only once per process. The code reads
    		// VisionCore.core right after the constructor, relying on it having been set.
    		if (VisionCore.core==null){
    			new VisionCore(getApplicationContext(),false);
    			VisionCore.core.ar = new MyARManager();
   				VisionCore.core.model = new MyModelManager();
   				VisionCore.core.configuration = new VisionConfiguration();
    		}
    	}

    	@Override
    	protected void onPostExecute(Void response) {
    		// Polls every 200 ms on the UI thread until visibleTime has passed. If loading took
    		// 500 ms, it waits about 1500 ms more.
    		while ((new Date().getTime() - d.getTime()) < visibleTime){
    			try{Thread.sleep(200);} catch (Exception e){ }
    		}
    		
    		MainActivity.primeraVez = true;
    		
    		// Leo el identificador de la llegada de otra activity
			Stop stop = null;
        	String codLine = getIntent().getStringExtra(EXTRA_COD_LINE);
    		
    		String codStop = getIntent().getStringExtra(EXTRA_COD_STOP);
    		// The stop is looked up only for a non-empty code; otherwise MainActivity receives
    		// null. The line code is passed through unchecked.
    		if (codStop != null && !codStop.isEmpty()) {
    			stop = ((MyModelManager) VisionCore.core.model).findStopByCod(codStop);
    		}
    	
    		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        	// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops anything above
        	// it. finish() keeps the splash out of the back stack.
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	MainActivity.mStop = stop;
        	MainActivity.mCodLine = codLine;
    		startActivity(intent);
    		finish();
    		
    	}

    	@Override
    	protected Void doInBackground(Void... params) {

    		MyModelManager modelManager = ((MyModelManager) VisionCore.core.model);
    		
    		// Data is loaded only while modes is null, so reopening the splash in the same process
    		// skips the reload.
    		if (modelManager.modes==null){
    			VisionCore.loadData(getApplicationContext());
    			Log.i("CTM:Tiempo Total carga",(new Date().getTime() - d.getTime())+" ms");
    		}
    		else{
    			Log.i("CRTM","Datos ya cargados en memoria");
    		}
    		return (null);
    	}
    }

}
