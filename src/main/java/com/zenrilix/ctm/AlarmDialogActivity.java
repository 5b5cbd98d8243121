/*
 * Turns alarm intents into alert dialogs that wait in a static queue and are shown one at a time;
 * the activity has no layout of its own. On the first resume, and on every later intent delivered
 * through onNewIntent, the alarm name, line code and stop code extras are read, and the stop and
 * line are looked up in the model manager. enqueueDialog then builds a dialog from them. Only the
 * head of the queue is shown. Each button removes the head from the queue, and the "ver" button
 * also passes the stop and line to MainActivity through its static fields and through an intent.
 */
package com.zenrilix.ctm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.belsanex.arcore.VisionCore;
import com.zenrilix.ctm.ar.MyModelManager;
import com.zenrilix.ctm.model.Line;
import com.zenrilix.ctm.model.Stop;
import com.zenrilix.ctm.utils.Language;

import java.util.LinkedList;
import java.util.Queue;

public class AlarmDialogActivity extends Activity {
	public static final String ACTION_SHOW_ALARM_DIALOG = "com.zenrilix.ctm.ACTION_SHOW_ALARM_DIALOG";
	public static final String EXTRA_ALARM_NAME = "extra_alarm_name";
	public static final String EXTRA_COD_LINE = "extra_cod_line";
	public static final String EXTRA_COD_STOP = "extra_cod_stop";
	
	/**
	 * The queue is static, so it outlives single instances of this activity and arePendingDialogs
	 * can read it without one; the head is the dialog on screen or about to be shown.
	 */
	private static Queue<Dialog> mAlarmDialogQueue = new LinkedList<Dialog>();
	private Dialog mAlarmDialog;
	
	private String mAlarmName = "";
	private String mMessage = "";
	private String mCodLine;
	private Stop mStop;
	private Line mLine;
	/**
	 * Cleared after the first resume, so later resumes do not enqueue the launching intent a
	 * second time; intents that arrive afterwards come through onNewIntent.
	 */
	private boolean mIsFirstIntent = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPause() {
		super.onPause(); 
		// Evitamos que se produzca ningun tipo de efecto de transicion (animacion)
		this.overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Solo encolamos el dialogo si es la primera vez que se lanza el Intent
		if (mIsFirstIntent) {
			Intent intent = this.getIntent();
			
			if (intent.getExtras() != null) {
				mAlarmName = intent.getStringExtra(EXTRA_ALARM_NAME);
				mCodLine = intent.getStringExtra(EXTRA_COD_LINE);
				String codStop = intent.getStringExtra(EXTRA_COD_STOP);
				if (codStop != null && !codStop.isEmpty()) {
					mStop = ((MyModelManager) VisionCore.core.model).findStopByCod(codStop);
					mLine = ((MyModelManager) VisionCore.core.model).findLineByCod(mStop, mCodLine);
					// The localized "alarmas.notificacion" text has each "[linea]" replaced by the
					// line's description, and that becomes the dialog body.
					mMessage = Language.getString("alarmas.notificacion").replace("[linea]", mLine.getDescription());
				}
				// A dialog is enqueued even without a stop code; it then gets the current message
				// and a null stop.
				enqueueDialog(AlarmDialogActivity.this, mMessage, mStop, mCodLine);
			}
			
			// Only the head is shown, and only if it is not already showing, so a second alarm
			// waits behind the first instead of stacking on top of it.
			if ((mAlarmDialogQueue.peek() != null) && (mAlarmDialogQueue.peek().isShowing() == false)) {
				mAlarmDialogQueue.peek().show();
			}
			
			mIsFirstIntent = false;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if (intent.getExtras() != null) {
			mAlarmName = intent.getStringExtra(EXTRA_ALARM_NAME);
			mCodLine = intent.getStringExtra(EXTRA_COD_LINE);
			String codStop = intent.getStringExtra(EXTRA_COD_STOP);
			if (codStop != null && !codStop.isEmpty()) {
				mStop = ((MyModelManager) VisionCore.core.model).findStopByCod(codStop);
				mLine = ((MyModelManager) VisionCore.core.model).findLineByCod(mStop, mCodLine);
				mMessage = Language.getString("alarmas.notificacion").replace("[linea]", mLine.getDescription());
			} else {
				// Without a stop code nothing of the previous alarm is carried over.
				mStop = null;
				// The line code is still taken from the new intent even though stop and message
				// are reset.
				mMessage = "";
			}
			
			enqueueDialog(AlarmDialogActivity.this, mMessage, mStop, mCodLine);
		}
		
		//Comprobamos si hay algún dialogo en la cola para mostrarlo
		if ((mAlarmDialogQueue.peek() != null) && (mAlarmDialogQueue.peek().isShowing() == false)) {
			mAlarmDialogQueue.peek().show();
		}
	}
	
	
	/**
	 * The title comes from mAlarmName as it is at build time, and stop and codLine are captured
	 * for the buttons. The dialog is not cancelable, so every exit goes through a button, and each
	 * button removes the head of the queue.
	 */
	private void enqueueDialog(Context context, String message, final Stop stop, final String codLine) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(Language.getString("alarmas.descartar"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				MainActivity.primeraVez = false;
				MainActivity.mostrarBanner = false;
				dialog.dismiss();
				
				// Removes the dismissed head, then shows the next dialog or finishes the activity
				// once none are left.
				mAlarmDialogQueue.poll();
				if (mAlarmDialogQueue.size() > 0) {
					mAlarmDialogQueue.peek().show();
				} else {
					AlarmDialogActivity.this.finish();
				}
			}
		 });
		 builder.setNegativeButton(Language.getString("alarmas.ver"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				
				MainActivity.primeraVez = false;
				MainActivity.mStop = stop;
				MainActivity.mCodLine = codLine;
				Intent intent = new Intent(AlarmDialogActivity.this, MainActivity.class);
				// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and
				// delivers this intent to it instead of starting a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra(MainActivity.EXTRA_COD_LINE, codLine);
				intent.putExtra(MainActivity.EXTRA_STOP, stop);
				startActivity(intent);
				
				mAlarmDialogQueue.poll();
				// The next queued dialog is not shown here; the activity stays open with it still
				// in the queue.
				if (mAlarmDialogQueue.isEmpty()) {
					AlarmDialogActivity.this.finish();
				}
			}
		 });
		 builder.setTitle(mAlarmName);
		 builder.setMessage(message);
		 builder.setCancelable(false);
	     
	     mAlarmDialogQueue.add(builder.create());
	}
	
	//Comprueba si hay alguna alarma pendiente
	public static boolean arePendingDialogs() {
		// True while any dialog is queued, counting the one currently shown.
		return !mAlarmDialogQueue.isEmpty();
	}
	
}
