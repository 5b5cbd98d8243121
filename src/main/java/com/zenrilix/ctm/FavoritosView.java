/*
 * Shows the user's saved favourite stops as a list whose rows can open a stop or show its alarms,
 * and in edit mode can be deleted or reordered. The constructor matches each saved stop code
 * against the active transport modes to build Favorito rows. The adapter stores each row's delete
 * and arrow buttons back on its Favorito, so the shared onClick can find the row by reference.
 * Edits change the saved code list and the rows together, and pressing the edit button again
 * deletes the queued alarms and saves the list.
 */
package com.zenrilix.ctm;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crtm.mitransporte.R;
import com.belsanex.arcore.VisionCore;
import com.zenrilix.ctm.ar.MyModelManager;
import com.zenrilix.ctm.model.Alarm;
import com.zenrilix.ctm.model.Favorito;
import com.zenrilix.ctm.model.Mode;
import com.zenrilix.ctm.model.Stop;
import com.zenrilix.ctm.utils.AlarmUtils;
import com.zenrilix.ctm.utils.Event;
import com.zenrilix.ctm.utils.Language;
import com.zenrilix.ctm.view.CRTMImageButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoritosView  extends RelativeLayout implements View.OnClickListener{
	
	private static final String TAG = FavoritosView.class.getSimpleName();	
	/**
	 * Toggled by the edit button and read by getView to decide which row controls are shown, so
	 * every flip is followed by notifyDataSetChanged.
	 */
	private boolean editar = false;
	
	private LinearLayout lay;
	private Context ctx;
	private Activity act;

	private Button b_home, b_editar;

	/**
	 * Rows shown, one per saved code found in an active mode, kept in the same relative order as
	 * favoritos.
	 */
	private List<Favorito> stops;
	/**
	 * Saved stop codes in the user's order; this may include codes that have no row, and those
	 * codes are kept when the list is saved.
	 */
	private List<String> favoritos;
	private List<Mode> modes;
	private ListView listView;
	/**
	 * Alarms of stops deleted during the current edit; the list is created on entering edit mode
	 * and only acted on when the edit is saved.
	 */
	private List<Alarm> mAlarmsToRemove;

	private FavoritoListAdapter mAdapter;
	private MyModelManager modelManager;
	
	/**
	 * Callbacks set by the owner: Cerrar on the home button, ViewFavorito with a stop code, and
	 * verAlarmas with a Favorito; each is skipped when null.
	 */
	public Event ViewFavorito, Cerrar, verAlarmas;
	/**
	 * Alarm list read once in the constructor and used by getView to decide whether a row shows
	 * the alarm icon.
	 */
	List<Alarm> alarms = null;

	public FavoritosView(Context context, Activity act) {
		super(context);

		ctx = context;
		this.act = act;
		lay = (LinearLayout)act.getLayoutInflater().inflate(R.layout.view_favoritos, null);		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lay.setLayoutParams(params);
		addView(lay);
		
		modelManager = (MyModelManager)VisionCore.core.model;
		
		favoritos = modelManager.getFavoritos();		
		
		// Boton HOME
		b_home = (Button)lay.findViewById(R.id.boton_home);
		b_home.setOnClickListener(this);		
		
		// Boton EDITAR
		b_editar = (Button)lay.findViewById(R.id.boton_editar);
		b_editar.setOnClickListener(this);
		b_editar.setText(Language.getString("favoritos.editar"));
		// Hidden when there are no favourites, so an empty list cannot enter edit mode.
		hideOrShowEditarButton();		
		
		// Cogemos los datos de las paradas favoritas
		modes = ((MyModelManager)VisionCore.core.model).modes;
		stops = new ArrayList<Favorito>();
		
		// For each saved code, active modes are searched in list order and the first stop with an
		// equal code wins, with the mode's index stored as Favorito.mode. A code found in no
		// active mode gets no row: favoritos [A, B], with B only in an inactive mode, yields a
		// single row for A.
		for(int m=0; m<favoritos.size(); m++){
			for(int i=0; i<modes.size(); i++){
				if (modes.get(i).activo){
					boolean encontrado = false;
					List<Stop> todos = modes.get(i).getPois();
					for(int j=0; j<todos.size(); j++){
						if (todos.get(j).getCodStop().equals(favoritos.get(m))){
							Favorito f = new Favorito();
							f.stop = todos.get(j);
							f.mode = i;
							stops.add(f);
							encontrado = true;
							break;
						}
					}
					// Ends the mode search once a match is found, so a code present in several
					// modes is listed only once.
					if (encontrado)
						break;
				}
			}
		}
		

		listView = (ListView) findViewById(R.id.listFavoritos);
		mAdapter = new FavoritoListAdapter(ctx, stops);
	    listView.setAdapter(mAdapter);   	    
	    
	    // The cast requires the hosting activity to be a MainActivity.
	    alarms = ((MainActivity) act).mAlarmsDataSource.getAlarms();
	    	    
		// Consumes every touch that reaches this view, so taps do not fall through to the views
		// underneath it.
		setOnTouchListener(new OnTouchListener()
	    {
	        public boolean onTouch(View v, MotionEvent event) {
	            return true;
	        }
	    });
		
		updateLanguage();

	}
	
	@Override
	public void onClick(View v) {
		if (v == b_home){
			if (Cerrar != null)
				Cerrar.onEvent(null);
		}
		else if (v == b_editar){
			// Entering edit mode starts a fresh removal queue; leaving it applies the queued alarm
			// deletions first and then saves the edited code list through the model manager.
			editar = !editar;
			mAdapter.notifyDataSetChanged();
			if (editar){
				b_editar.setText(Language.getString("favoritos.guardar"));
				mAlarmsToRemove = new ArrayList<Alarm>();
			}
			else{
				removeAlarms();
				modelManager.setFavoritos(favoritos, ctx);
				b_editar.setText(Language.getString("favoritos.editar"));
				// Rechecked here rather than after each delete, so the button stays visible until
				// the emptied list is saved.
				hideOrShowEditarButton();
			}
		}
		else{
			// Row buttons are matched by reference against the views stored on each Favorito in
			// getView; the first match ends the loop. Saved codes of stops in inactive modes have
			// no row, so favoritos is reached through the rows' stop codes.
			for(int i=0; i<stops.size(); i++){
				if (v == stops.get(i).b_eliminar){
					// Alarms are only queued here; they are deleted when the edit is saved.
					setAlarmToRemove(stops.get(i).stop);
					// Removes by value, taking out the first equal code.
					favoritos.remove(stops.get(i).stop.getCodStop());
					stops.remove(i);					
					mAdapter.notifyDataSetChanged();
					break;
				}
				else if (v == stops.get(i).b_subir){
					if (i > 0){
						// Swaps the two codes at their own positions in favoritos, which may not
						// be adjacent when some codes have no row. With favoritos [A, B, C] and
						// rows [A, C], pressing up on C swaps indices 2 and 0, giving [C, B, A]
						// and rows [C, A].
						Collections.swap(favoritos, favoritos.indexOf(stops.get(i).stop.getCodStop()), favoritos.indexOf(stops.get(i-1).stop.getCodStop()));
						Collections.swap(stops, i, i-1);
						mAdapter.notifyDataSetChanged();
					}
					// Breaks even on the first row, so the loop ends as soon as the pressed button
					// is found.
					break;
				}
				else if (v == stops.get(i).b_bajar){
					if (i < stops.size()-1){
						Collections.swap(favoritos, favoritos.indexOf(stops.get(i).stop.getCodStop()), favoritos.indexOf(stops.get(i+1).stop.getCodStop()));
						Collections.swap(stops, i, i+1);
						mAdapter.notifyDataSetChanged();
					}
					break;
				}
			}			
		}
	}

	private void updateLanguage(){
		((TextView)lay.findViewById(R.id.title)).setText(Language.getString("favoritos.titulo"));
	}

	private class FavoritoListAdapter extends ArrayAdapter<Favorito> {
		private final Context context;
		private final List<Favorito> values;
		public FavoritoListAdapter(Context context, List<Favorito> values){
			super(context, R.layout.favorito_view, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is ignored, so the button views
			// stored on the Favorito below are those of the latest row built for that position.
			View rowView = inflater.inflate(R.layout.favorito_view, parent, false);			
			TextView name = (TextView) rowView.findViewById(R.id.line);
			ImageView logo = (ImageView) rowView.findViewById(R.id.logo);
			ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
			// Shows the alarm icon when any loaded alarm matches the row's stop code; in edit mode
			// the icon stays hidden.
			for (Alarm alarm : alarms) {
				if (alarm.getStopCode().equals(values.get(position).stop.getCodStop())) { 
					if (!editar) icon.setVisibility(View.VISIBLE);
				}
			}
			
			ImageView b_eliminar = (ImageView) rowView.findViewById(R.id.eliminar);		 
			b_eliminar.setOnClickListener(FavoritosView.this);
			Button b_subir = (Button) rowView.findViewById(R.id.boton_subir);
			b_subir.setOnClickListener(FavoritosView.this);
			Button b_bajar = (Button) rowView.findViewById(R.id.boton_bajar);
			b_bajar.setOnClickListener(FavoritosView.this);

			LinearLayout l_flechas = (LinearLayout) rowView.findViewById(R.id.layoutFlechas);
			CRTMImageButton b_ver_parada = (CRTMImageButton) rowView.findViewById(R.id.boton_ver_parada);
			CRTMImageButton b_alarmas = (CRTMImageButton) rowView.findViewById(R.id.boton_alarmas);
			b_ver_parada.setText(Language.getString("favoritos.ver_parada"));
			b_alarmas.setText(Language.getString("favoritos.alarmas"));		

			if (editar){
				b_ver_parada.setEnabled(false);
				b_alarmas.setEnabled(false);
				
				// A zero-length animation with fill-after holds the disabled buttons at half
				// opacity; the else branch restores full opacity the same way.
				AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
				alpha.setDuration(0); // Make animation instant
				alpha.setFillAfter(true); // Tell it to persist after the animation ends

				b_ver_parada.startAnimation(alpha);
				b_alarmas.startAnimation(alpha);

			} else{
				b_ver_parada.setEnabled(true);
				b_alarmas.setEnabled(true);

				AlphaAnimation alpha = new AlphaAnimation(1F, 1F);
				alpha.setDuration(0); // Make animation instant
				alpha.setFillAfter(true); // Tell it to persist after the animation ends

				b_ver_parada.startAnimation(alpha);
				b_alarmas.startAnimation(alpha);
			}

			
			b_ver_parada.setOnClickListener( new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	        		if (ViewFavorito != null){
	    				// Passes the row's stop code, while the alarms button passes the whole
	    				// Favorito; both use the position captured when the row was built.
	    				ViewFavorito.onEvent(stops.get(position).stop.getCodStop());
	            	} 
	            }
	        });
						
			b_alarmas.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if (verAlarmas != null)
	                	verAlarmas.onEvent(stops.get(position));	                
	            }
	        });  			
			// Stored so that onClick can match clicked views to this row by reference.
			values.get(position).b_eliminar = b_eliminar;
			values.get(position).b_subir = b_subir;
			values.get(position).b_bajar = b_bajar;
			
			name.setText(values.get(position).stop.getShortCodStop() + " - " + values.get(position).stop.getName());			
			// mode es el indice del modo en la lista de modos
			switch (values.get(position).mode) {
			case MyModelManager.METRO_LIGERO:
				logo.setBackgroundResource(R.drawable.icon_metro_ligero);
				break;
			case MyModelManager.METRO:
				logo.setBackgroundResource(R.drawable.icon_metro);
				break;
			case MyModelManager.EMT:
				logo.setBackgroundResource(R.drawable.icon_emt);
				break;
			case MyModelManager.CERCANIAS:
				logo.setBackgroundResource(R.drawable.icon_cercanias);
				break;
			case MyModelManager.URBANOS_MUNI:
				logo.setBackgroundResource(R.drawable.icon_interurbano_otro_municipio);
				break;
			case MyModelManager.INTERURBANOS:
				logo.setBackgroundResource(R.drawable.icon_interurbano);
				break;
			default:
				break;
			}

			// Edit mode hides the alarm icon, and normal mode hides the delete and arrow controls.
			if (editar) icon.setVisibility(View.GONE);
			else{
				b_eliminar.setVisibility(View.GONE);
				l_flechas.setVisibility(View.GONE);	
			}

			return rowView;
		}
	}
	
	private void hideOrShowEditarButton(){
		// A null list leaves the button visible.
		if (favoritos != null && favoritos.size() == 0){
			b_editar.setVisibility(View.GONE);		
		}
		else{
			b_editar.setVisibility(View.VISIBLE);
		}
	}	
	
	private void setAlarmToRemove(Stop stop){
		// Reads the current alarms from the data source and queues every alarm whose stop code
		// equals the deleted stop's code.
		List<Alarm> alarms = ((MainActivity)act).mAlarmsDataSource.getAlarms();
		for (Alarm alarm : alarms) { 
			if (alarm.getStopCode().equals(stop.getCodStop())){
				mAlarmsToRemove.add(alarm);			
			}	  
		}
	}
	
	private void removeAlarms(){
		for (Alarm alarm : mAlarmsToRemove) { 
			// Each queued alarm is passed to AlarmUtils.deleteAlarm and then deleted from the data
			// source by its id.
			AlarmUtils.deleteAlarm(act, alarm);
			((MainActivity)act).mAlarmsDataSource.deleteAlarm(alarm.getId());	  
		}
	}
	
}
