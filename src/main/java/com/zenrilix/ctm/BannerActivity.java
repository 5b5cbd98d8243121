/*
 * A full-screen banner that keeps the screen on, stays up for SplashActivity.visibleTime and then
 * closes itself. On creation it turns the optional stop code extra into a Stop. When the timer
 * fires, it sets the primeraVez flags on MyARManager and MainActivity, and if a stop was found it
 * passes that stop and the line code to MainActivity's static fields before finishing.
 */
package com.zenrilix.ctm;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.crtm.mitransporte.R;
import com.belsanex.arcore.VisionCore;
import com.zenrilix.ctm.ar.MyARManager;
import com.zenrilix.ctm.ar.MyModelManager;
import com.zenrilix.ctm.model.Stop;

import java.util.Timer;
import java.util.TimerTask;

public class BannerActivity extends Activity {
	public static final String EXTRA_COD_LINE = "extra_cod_line";
	public static final String EXTRA_COD_STOP = "extra_cod_stop";
	
	private String mCodStop;
	private String mCodLine;
	private Stop mStop;
	private ImageView logo;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	    // requestWindowFeature has to come before setContentView, or the window has already been
	    // built without this feature.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    setContentView(R.layout.activity_banner);
	    
	    mCodLine = getIntent().getStringExtra(EXTRA_COD_LINE);
	    mCodStop = getIntent().getStringExtra(EXTRA_COD_STOP);
	    if (mCodStop != null && !mCodStop.isEmpty()) {
	    	mStop = ((MyModelManager) VisionCore.core.model).findStopByCod(mCodStop);
	    }
	    
	    
	    Timer t = new Timer();
	    // The task runs once, on the Timer's own thread, after the delay.
	    t.schedule(new TimerTask() {
			
			@Override
			public void run() {
				MyARManager.primeraVez = true;
				MainActivity.primeraVez = true;
				// Without a stop, MainActivity keeps whatever stop and line it already held.
				if (mStop != null) {
					MainActivity.mStop = mStop;
					MainActivity.mCodLine = mCodLine;
				}
				finish();	
				// The task runs once, so its timer thread is let go.
				t.cancel();
			}
		}, SplashActivity.visibleTime);
	}
}
