/*
 * A full-screen panel that loads service incidents in the background and shows them in an
 * expandable list, with one group per incident and a single child under each. The constructor
 * inflates the panel from the host activity, hides the "no alerts" text and starts
 * LoadIncidentsTask. The task shows the activity's shared loading layout, fetches incidents from
 * the model manager only when the device is connected, and then either builds the adapter or shows
 * a connection error toast. Group rows match the incident's mode and line against the modes list
 * to show the line's description and icon. Child rows show the localized description and the
 * affected stops. The home button raises Cerrar.
 */
package com.zenrilix.ctm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crtm.mitransporte.R;
import com.belsanex.arcore.VisionCore;
import com.zenrilix.ctm.ar.MyModelManager;
import com.zenrilix.ctm.config.Configuration;
import com.zenrilix.ctm.model.IncidentAffectation;
import com.zenrilix.ctm.model.Line;
import com.zenrilix.ctm.model.Mode;
import com.zenrilix.ctm.model.ShortStop;
import com.zenrilix.ctm.utils.Event;
import com.zenrilix.ctm.utils.Language;

import java.util.List;

public class AlertasView extends RelativeLayout implements View.OnClickListener {
	private Button b_home;
	public Event Cerrar;
	private List<IncidentAffectation> incidents;
	private Context ctx;
	private LinearLayout layoutCargando;
	private LinearLayout lay;
	private List<Mode> modes;

	public AlertasView(Context context,Activity act) {
		super(context);
		ctx=context;
		// The loading layout belongs to the host activity rather than to this view, so it is found
		// through act.
		layoutCargando = (LinearLayout) act.findViewById(R.id.layoutCargando);
		lay = (LinearLayout) act.getLayoutInflater().inflate(R.layout.view_alertas, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lay.setLayoutParams(params);
		addView(lay);
		
		b_home = (Button) lay.findViewById(R.id.boton_home);
		b_home.setOnClickListener(this);

		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}

		});
		
		// Read once here; every group row looks up modes and lines in this list.
		modes = ((MyModelManager) VisionCore.core.model).modes;
		findViewById(R.id.sin_alertas).setVisibility(View.GONE);
		// The task finishes later, on the UI thread, so the list is filled after the constructor
		// has returned.
		new LoadIncidentsTask().execute();
		
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}

		});
		
		updateLanguage();
	}

	@Override
	public void onClick(View v) {
		// The home button raises Cerrar with null; if no handler is set, nothing happens.
		if (v == b_home)
			if (Cerrar == null)
				return;
			else {
				Cerrar.onEvent(null);
			}

	}
	
	private void updateLanguage() {
		((TextView) lay.findViewById(R.id.title)).setText(Language.getString("alertas.titulo"));
		((TextView) lay.findViewById(R.id.sin_alertas)).setText(Language.getString("alertas.sin"));

	}
	
	/**
	 * doInBackground writes incidents on a worker thread, and onPostExecute reads it afterwards on
	 * the UI thread.
	 */
	private class LoadIncidentsTask extends AsyncTask<Void, Void, Void> {

		public LoadIncidentsTask(){
		}
		@Override
		protected void onPreExecute() {
			layoutCargando.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(final Void response){
			// A null list means the device was offline or the fetch returned null, and both cases
			// show the error toast. An empty list shows the "no alerts" text and still gets an
			// adapter with zero groups.
			if(incidents!=null){
				if(incidents.size()==0)
					findViewById(R.id.sin_alertas).setVisibility(View.VISIBLE);
				ExpandableListView epView = (ExpandableListView) findViewById(R.id.expandableAlertas);
		        ExpandableListAdapter mAdapter = new AlertasExpandableListAdapter();
		        epView.setAdapter(mAdapter);
		        layoutCargando.setVisibility(View.GONE);
			}
			else{
				Toast.makeText(ctx, Language.getString("error_conexion"), Toast.LENGTH_SHORT).show();
				layoutCargando.setVisibility(View.GONE);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// When offline, incidents stays null, and onPostExecute reports that as a connection
			// error.
			if (Configuration.isConnected(ctx)) {
				incidents=((MyModelManager) VisionCore.core.model).getIncidents();
			}
			return null;
		}
	}

	
	
	/**
	 * Reads incidents and modes straight from the enclosing view. getGroup and getChild return
	 * null, so all content comes from the two view methods.
	 */
	public class AlertasExpandableListAdapter extends BaseExpandableListAdapter {

		 
	    @Override
	    public Object getChild(int groupPosition, int childPosition) {
	        return null;
	    }

	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        return childPosition;
	    }

	    @Override
	    public View getChildView(int groupPosition, int childPosition,
	            boolean isLastChild, View convertView, ViewGroup parent) {

	        if (convertView == null)
	            convertView = View.inflate(ctx, R.layout.alerta_child_view, null);

	        TextView description = (TextView) convertView.findViewById(R.id.description);
	        TextView paradas = (TextView) convertView.findViewById(R.id.paradas);
	        // Configuration.idioma_es picks the Spanish description; otherwise the English one is
	        // used.
	        if(Configuration.idioma_es)
	        	description.setText(incidents.get(groupPosition).getDescription());
	        else
	        	description.setText(incidents.get(groupPosition).getEngDescription());
	        List<ShortStop> stops=incidents.get(groupPosition).getStopsAffectated();
	        // For affected stops A and B, the text becomes the "alertas.paradas" heading followed
	        // by "\n\t- A\n\t- B". With no stops, the field is hidden.
	        if(stops.size()>0){
	        	String texto=Language.getString("alertas.paradas");
	        	for(int i=0;i<stops.size();i++)
	        		texto+="\n\t- "+stops.get(i).getName();
	        	paradas.setText(texto);
	        	paradas.setVisibility(View.VISIBLE);
	        }else
	        	paradas.setVisibility(View.GONE);
	        return convertView;
	    }

	    @Override
	    public int getChildrenCount(int groupPosition) {
	        // Each incident has exactly one child row, which holds its details.
	        return 1;
	    }

	    @Override
	    public Object getGroup(int groupPosition) {
	        return null;
	    }

	    @Override
	    public int getGroupCount() {
	        return incidents.size();
	    }

	    @Override
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }

	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

	        if (convertView == null)
	            convertView = View.inflate(ctx, R.layout.alerta_group_view, null);

	        TextView line = (TextView) convertView.findViewById(R.id.line);
	        ImageView logo = (ImageView) convertView.findViewById(R.id.logo);
	        // A recycled view starts as the inflated one: no line text and no logo.
	        line.setText("");
	        logo.setVisibility(View.GONE);
	        //cargamos linea
	        int mode=0;
	        for(int i=0;i<modes.size();i++)
		   		 if(modes.get(i).getCode().equals(incidents.get(groupPosition).getCodMode())){
		   			 mode=i;
		   			 break;
		   		 }
	        Line l =null;
	        List<Line>lines=modes.get(mode).getLines();
	        for(int i=0;i<lines.size();i++){
	        	if(lines.get(i).getCodLine().equals(incidents.get(groupPosition).getCodLine())){
	        		l=lines.get(i);
	        		break;
	        	}
	        }
	        	
	        // With no matching line, text and logo stay cleared.
	        if(l!=null){
		        // The switch compares a position in modes with the MyModelManager constants, so
		        // those constants must equal the positions of their modes in that list.
		        switch(mode){
				case MyModelManager.METRO:
					line.setText(l.getDescription());
					// The drawable is looked up by name, "icon_" followed by the lowercased line
					// code; for example, line code "L1" looks up icon_l1.
					int id = ctx.getResources().getIdentifier("icon_"+l.getCodLine().toLowerCase(), "drawable", ctx.getPackageName());
			   		// getIdentifier returns 0 when there is no such drawable, and then the logo stays
			   		// hidden.
			   		if(id>0){
			   			logo.setBackgroundResource(id);
			   			logo.setVisibility(View.VISIBLE);
			   		}	   		
					break;
				// Bus modes use one fixed icon per mode instead of one per line.
				case MyModelManager.EMT://autobuses
					line.setText(l.getDescription());
					logo.setBackgroundResource(R.drawable.icon_emt);
					logo.setVisibility(View.VISIBLE);
					break;
				case MyModelManager.CERCANIAS:
					line.setText(l.getDescription());
					int id2 = ctx.getResources().getIdentifier("icon_"+l.getCodLine().toLowerCase(), "drawable", ctx.getPackageName());
			   		if(id2>0){
			   			logo.setBackgroundResource(id2);
			   			logo.setVisibility(View.VISIBLE);
			   		}
					break;
				case MyModelManager.METRO_LIGERO:
					line.setText(l.getDescription());
					int id3 = ctx.getResources().getIdentifier("icon_"+l.getCodLine().toLowerCase(), "drawable", ctx.getPackageName());
			   		if(id3>0){
			   			logo.setBackgroundResource(id3);
			   			logo.setVisibility(View.VISIBLE);
			   		}
					break;
				case MyModelManager.INTERURBANOS://bus interurbano
					line.setText(l.getDescription());
					logo.setBackgroundResource(R.drawable.icon_interurbano);
					logo.setVisibility(View.VISIBLE);
					break;
				case MyModelManager.URBANOS_MUNI://bus otro municipio
					line.setText(l.getDescription());
					logo.setBackgroundResource(R.drawable.icon_interurbano_otro_municipio);
					logo.setVisibility(View.VISIBLE);
					break;
			
				}
	        }


			// An expanded group gets the top-cell background and the selected arrow; a collapsed
			// one gets the plain cell and arrow.
			if (isExpanded) {	
				convertView.findViewById(R.id.fondo).setBackgroundResource(R.drawable.celda_transporte_arriba);
				convertView.findViewById(R.id.icon).setBackgroundResource(R.drawable.icon_flecha_selected);
			} else {
				convertView.findViewById(R.id.fondo).setBackgroundResource(R.drawable.celda);
				convertView.findViewById(R.id.icon).setBackgroundResource(R.drawable.icon_flecha);
			}
	        
	        return convertView;

	     
	    }

	    @Override
	    public boolean hasStableIds() {
	    	// Ids are the positions themselves, as getGroupId and getChildId return them.
	    	return true;
	    }

	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return false;
	    }
	}
}
