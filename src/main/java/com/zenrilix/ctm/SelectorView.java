/*
 * Shows a full-screen panel for choosing a transport mode with a spinner and listing that mode's
 * lines and itineraries in an expandable list, where each itinerary row has a button that draws or
 * erases its route. The mode data comes from the shared MyModelManager, filtered down to active
 * modes, and selectedMode indexes that filtered list for both adapters. Tapping an itinerary
 * button starts a worker thread that finds the itinerary owning the tapped view. It then posts the
 * UI changes back to the activity's UI thread. Drawing is handed to whoever listens on PintarRuta,
 * and the home button raises Cerrar.
 */
package com.zenrilix.ctm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crtm.mitransporte.R;
import com.belsanex.arcore.VisionCore;
import com.zenrilix.ctm.ar.MyModelManager;
import com.zenrilix.ctm.config.Configuration;
import com.zenrilix.ctm.model.Line;
import com.zenrilix.ctm.model.LineItinerary;
import com.zenrilix.ctm.model.Mode;
import com.zenrilix.ctm.utils.Event;
import com.zenrilix.ctm.utils.Language;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase que muestra el menú de selección de líneas en formato spinner
 *
 */
public class SelectorView extends RelativeLayout implements android.view.View.OnClickListener{

	/**
	 * Context used for inflating rows, resolving drawables by name and checking connectivity.
	 */
	private Context ctx;
	private Activity act;
	/**
	 * Root of the inflated view_selector layout; the title, home button and loading texts are
	 * looked up inside it.
	 */
	private RelativeLayout lay;
	private Button b_home;
	
	/**
	 * Index into activeModes, not into modes; both adapters and the itinerary search read it.
	 */
	private int selectedMode;
	/**
	 * Every mode held by the model manager, in its original order; the icon and logo switches
	 * compare positions in this list against the MyModelManager mode constants.
	 */
	private List<Mode> modes;
	/**
	 * Subset of modes whose activo flag is set, in the same relative order; this is what the
	 * spinner shows.
	 */
	private List<Mode> activeModes;
		
	private Spinner spinner1;
	/**
	 * Full-screen loading overlay shown while an itinerary button is being handled.
	 */
	private RelativeLayout layoutLoading;
	
	/**
	 * Raised with a null argument when the home button is pressed.
	 */
	public Event Cerrar;
	/**
	 * Raised with the LineItinerary whose route should be drawn, when its button is tapped and it
	 * has no polyline yet.
	 */
	public Event PintarRuta;
	
	
	/**
	 * Constructor de la clase
	 * @param context Contexto de Android
	 * @param act Actividad principal de Android
	 */
	public SelectorView(final Context context, final Activity act) {
		super(context);

		this.ctx = context;
		this.act = act;
		
		// Expand XML File
		LayoutInflater inflater = act.getLayoutInflater();
		// Inflated without a parent, so the layout gets explicit MATCH_PARENT params before being
		// added to this view.
		lay = (RelativeLayout)  inflater.inflate(R.layout.view_selector, null);	
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lay.setLayoutParams(params);

		addView(lay);
		
		b_home = (Button) lay.findViewById(R.id.boton_home);
		b_home.setOnClickListener(this);
		
		
		// modes is the model manager's own list, shared rather than copied here.
		modes = ((MyModelManager) VisionCore.core.model).modes;
		activeModes = new ArrayList<Mode>();
		
		for (int i=0;i<modes.size();i++){
			if (modes.get(i).activo)
				activeModes.add(modes.get(i));
		}
		
		String[] items = new String[activeModes.size()];
		String[] icons = new String[activeModes.size()];
		
		for (int i=0;i<activeModes.size();i++){
			// Spinner labels come from Language keys built from the mode code, so mode code "4"
			// looks up "mode4".
			items[i] = Language.getString("mode"+activeModes.get(i).getCode());
			// original becomes the active mode's position in the full modes list. If no code
			// matches, it stays 0.
			int original = 0;
			for(int j=0;j<modes.size();j++){
				if (modes.get(j).getCode().equals(activeModes.get(i).getCode())){
					original = j;
					break;
				}
			}
			// The icon name is chosen by that original position, not by the position in the
			// spinner. A position that matches no case leaves icons[i] null.
			switch (original) 
			{
			case MyModelManager.METRO:
				icons[i] = "icon_metro";
				break;
			case MyModelManager.EMT:
				icons[i] = "icon_emt";
				break;
			case MyModelManager.CERCANIAS:
				icons[i] = "icon_cercanias";
				break;
			case MyModelManager.METRO_LIGERO:
				icons[i] = "icon_metro_ligero";
				break;
			case MyModelManager.INTERURBANOS:
				icons[i] = "icon_interurbano";
				break;
			case MyModelManager.URBANOS_MUNI:
				icons[i] = "icon_interurbano_otro_municipio";
				break;
			
			}
		}
		
	
		
		// Starts on the first active mode, which matches the spinner's initial position 0.
		selectedMode = 0;
		spinner1 = (Spinner) findViewById(R.id.spinner1);
		
		IconArrayAdapter adapter1 = new IconArrayAdapter(act,R.layout.my_spinner_textview,items,icons);
		adapter1.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinner1.setAdapter(adapter1);
		// Each selection stores the new index and installs a fresh adapter, so groups and children
		// are re-read from the newly selected mode.
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> parent,
		            View view, int position, long id) {
		    	
		    	selectedMode = position;
		    	final ExpandableListView epView;
		          
		            epView = (ExpandableListView) findViewById(R.id.expandableSelector);
		          
		           
		            
		             
		            /* Building Expandable List Adapter */
		          
		           ExpandableListAdapter mAdapter = new SelectorExpandableListAdapter();
		            
		           epView.setAdapter(mAdapter);		        
		    }



		    public void onNothingSelected(AdapterView<?> parent) {
		    }

		});

     
        // Builds the list once in the constructor as well, so the lines of mode 0 are present
        // before any spinner callback arrives.
        final ExpandableListView epView;
      
            epView = (ExpandableListView) findViewById(R.id.expandableSelector);
          
           
            
             
            /* Building Expandable List Adapter */
          
           ExpandableListAdapter mAdapter = new SelectorExpandableListAdapter();
            
           epView.setAdapter(mAdapter);
           
      		// Returning true consumes touches that reach this panel itself, so they do not fall
      		// through to views underneath it.
      		this.setOnTouchListener(new OnTouchListener() {
	    		
	    		public boolean onTouch(View v, MotionEvent event) {
	    			
	    			return true;
	    		}
	    	});

      		layoutLoading = (RelativeLayout) this.findViewById(R.id.layoutLoadingFullScreen);

      		// Runs last, after layoutLoading and lay are in place, because it writes into the
      		// title and loading text views.
      		updateLanguage();
	}
	
	@Override
	public void onClick(View v) {
		if(v == b_home){
			if(Cerrar != null) Cerrar.onEvent(null);
		}
		else{
			// Se ha pulsado el botón de pintar/borrar ruta de un itinerario
			
			if(Configuration.isConnected(ctx)){
				
				 // The tapped view is captured for the worker thread, which compares it by
				 // reference against each itinerary's bt_pintar.
				 final View copyView = v;
				 
				 // Only exceptions thrown while reading the mode or starting the thread reach this
				 // catch. Anything thrown inside run() happens on the worker thread.
				 try{
					 final Mode modo = activeModes.get(selectedMode);
					 
					 // The loading overlay is not shown for Metro.
					 if (!modo.getCode().equals(Integer.toString(MyModelManager.COD_METRO))){
						 layoutLoading.setVisibility(View.VISIBLE);
					 }
					 
					 // The search runs off the UI thread because it calls getItineraries for each
					 // line in turn. Every view change inside it is posted back through
					 // runOnUiThread.
					 Thread t = new Thread(new Runnable() {
						 
						    public void run() {
								// Walks the lines of the selected mode until an itinerary with a
								// route is matched. The outer break at the end stops the walk once
								// one is found.
								for (int i=0;i < activeModes.get(selectedMode).getLines().size();i++) {
									
									
									Line l = activeModes.get(selectedMode).getLines().get(i);
									Boolean encontrado = false;
									
									List<LineItinerary> itineraries = l.getItineraries(ctx);
				
									for (int j=0;j<itineraries.size();j++){
										final LineItinerary iti = itineraries.get(j);
										
										if (iti != null)
											if (iti.bt_pintar == copyView){

												// A null or empty KML means there is no route to
												// draw. In that case the else branch hides the
												// overlay and toasts, and encontrado stays false, so
												// the search keeps scanning.
												if (iti.getKml() != null && !iti.getKml().equals("")) {

													// No polyline means the route is not drawn yet, so
													// this tap paints it. Otherwise the tap erases it.
													if (iti.polyline == null){
														act.runOnUiThread(new Runnable() {
									    		 	 	    public void run() {
									    		 	 	    
									    		 	 	    // Envio evento a la vista principal para pintar la ruta
									    		 	 	    
									    		 	 	    	if (PintarRuta != null) {
									    		 	 	    		// The analytics event is sent only when a PintarRuta
									    		 	 	    		// listener exists. The button switches to its erase
									    		 	 	    		// look either way.
									    		 	 	    		CTMApplication.sendAnalyticsEvent(CTMApplication.GA_CATEGORY_SECTION,CTMApplication.GA_ACTION_SECTION,CTMApplication.GA_LABEL_BUTTON_LINEROUTE,null);
									    		 	 	    		
									    		 	 	    		PintarRuta.onEvent(iti);
									    		 	 	    	}
									    		 	 	    	
									    		 	 	    
									  							TextView texto_boton = (TextView)copyView.findViewById(R.id.pintar_linea);
							
									  							((RelativeLayout) copyView).setBackgroundResource(R.drawable.boton_borrar);
									  							texto_boton.setText(Language.getString("selector.borrar_ruta"));

									    		 	 	   
									    		 	 	    }
									    		 	 								    		 	 	    
														});
													}
													else{
														act.runOnUiThread(new Runnable() {
									    		 	 	    public void run() {
									    		 	 	    // Removes every drawn segment from the map and from
									    		 	 	    // the shared MainActivity.polylines list. The button
									    		 	 	    // reset sits inside the loop, so it runs once per
									    		 	 	    // segment with the same values.
									    		 	 	    for (int i=0;i<iti.polyline.length;i++){
									    		 	 	    	// A segment that failed to load left its slot empty.
									    		 	 	    	if (iti.polyline[i] != null) iti.polyline[i].remove();
									    		 	 	    	MainActivity.polylines.remove(iti.polyline[i]);
									  								iti.polyline[i] = null;
													
									  								TextView texto_boton = (TextView)copyView.findViewById(R.id.pintar_linea);
							
									  								((RelativeLayout) copyView).setBackgroundResource(R.drawable.boton_pintar);
									  								texto_boton.setText(Language.getString("selector.pintar_ruta"));
									    		 	 	    }
									    		 	 	    
									    		 	 	    	// Clearing the array makes the next tap take the
									    		 	 	    	// paint branch, and getChildView then shows the
									    		 	 	    	// paint label.
									    		 	 	    	iti.polyline = null;
									    		 	 	    }
														});
													}
													
													encontrado = true;
													break;
												} 
												else{
													
													act.runOnUiThread(new Runnable() {
								    		 	 	    public void run() {
								    		 	 	   
								    		 	 	    layoutLoading.setVisibility(View.INVISIBLE);
								    		 	 	    Toast.makeText(act, Language.getString("selector.bt.ruta.noinfo"), Toast.LENGTH_LONG).show();

								    		 	 	    }
													});						
												}									
											}								
									}
									// Hides the overlay only after a route was painted or erased,
									// and stops scanning further lines.
									if (encontrado){
										act.runOnUiThread(new Runnable() {
					    		 	 	    public void run() {
					    		 	 	   
					    		 	 	    layoutLoading.setVisibility(View.INVISIBLE);

					    		 	 	    }
										});									
										break;
										
									}
								}
						    }
						  });
								t.start();
								
								
				 }catch(Exception e){
					 Toast.makeText(act, Language.getString("selector.bt.ruta.noinfo"), Toast.LENGTH_LONG).show();
					 e.printStackTrace();
				 }
			}else{
				// Without a connection no search runs and the overlay is never shown.
				Toast.makeText(ctx, Language.getString("error_conexion"), Toast.LENGTH_LONG).show();
			}	
		}
	}
	

   /**
    * Spinner adapter that pairs each label with a drawable looked up by name from the parallel
    * icons array, which must be the same length as the items.
    */
   public class IconArrayAdapter extends ArrayAdapter<String>{

		 String [] icons;

        public IconArrayAdapter(Context context, int textViewResourceId, String[] objects,String[] icons) {
            super(context, textViewResourceId, objects);
            this.icons = icons;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            // The open drop-down list uses the left-aligned row layout.
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner shows the selected item with the centred row layout.
            return getCenterCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {

        	// A new row is inflated on every call; convertView is not reused.
        	View row = View.inflate(ctx, R.layout.my_spinner_textview2, null);

        	TextView label = (TextView)row.findViewById(R.id.texto);
        	label.setText(getItem(position));

        	ImageView icon = (ImageView)row.findViewById(R.id.icon);
        	
        	// getIdentifier returns 0 when no drawable has that name, and then the icon is hidden
        	// instead of shown empty.
        	int id = ctx.getResources().getIdentifier(icons[position], "drawable", ctx.getPackageName());

        	if (id > 0) {
        		icon.setBackgroundResource(id);
        	}
        	else{
        			icon.setVisibility(View.GONE);
        	}

        	return row;
        }
        
        public View getCenterCustomView(int position, View convertView, ViewGroup parent) {

        	View row = View.inflate(ctx, R.layout.my_spinner_textview2_center, null);

        	TextView label = (TextView)row.findViewById(R.id.texto);
        	label.setText(getItem(position));

        	ImageView icon = (ImageView)row.findViewById(R.id.icon);
        	
        	int id = ctx.getResources().getIdentifier(icons[position], "drawable", ctx.getPackageName());

        	if (id > 0) {
        		icon.setBackgroundResource(id);
        	}
        	else{
        			icon.setVisibility(View.GONE);
        	}

        	return row;
        }
    }
   
   
	/**
	 * Groups are the lines of the selected active mode and children are each line's itineraries.
	 * Both are read live on every call, so the adapter follows selectedMode.
	 */
	public class SelectorExpandableListAdapter extends BaseExpandableListAdapter {


		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Children are fetched through getItinerariesAndSaveItinerariesInMemory while the
			// count uses getItineraries. Both lists must match in size and order for child
			// positions to line up.
			return  activeModes.get(selectedMode).getLines().get(groupPosition).getItinerariesAndSaveItinerariesInMemory(ctx).get(childPosition);
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			int size = activeModes.get(selectedMode).getLines().get(groupPosition).getItineraries(ctx).size();

			return size;
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			 // Rows are always freshly inflated, so each bind produces a new button view.
			 View view = View.inflate(ctx,R.layout.selector_child_view, null);

			 // Returning true consumes touches on the row background; touches on the button are
			 // still taken by the button first.
			 view.setOnTouchListener(new OnTouchListener() {
		    		
		    		public boolean onTouch(View v, MotionEvent event) {
		    			
		    			return true;
		    		}
		    	});
			 
			final LineItinerary l = (LineItinerary) getChild(groupPosition, childPosition);
			
			TextView line = (TextView) view.findViewById(R.id.itinerario);
			line.setText(l.getName());
			TextView texto_boton = (TextView) view.findViewById(R.id.pintar_linea);
			
			
			RelativeLayout pintar = (RelativeLayout) view.findViewById(R.id.bt_pintar);
			pintar.setOnClickListener(SelectorView.this);
			
 			l.bt_pintar = null;
 			// Stores the button of the row now on screen, which is what onClick compares the
 			// tapped view against.
 			l.bt_pintar = pintar;
 			
 			// A drawn route shows the erase style and label. Otherwise only the label is set, and
 			// the background comes from the layout.
 			if (l.polyline != null) {
  				
 				pintar.setBackgroundResource(R.drawable.boton_borrar);
  				texto_boton.setText(Language.getString("selector.borrar_ruta"));
 			}
 			else{
 				texto_boton.setText(Language.getString("selector.pintar_ruta"));
 			}
 			
			// The last child gets the bottom cell shape and the others the middle one, so an
			// expanded group renders as one block under its top-shaped header.
			if (isLastChild)view.findViewById(R.id.fondo).setBackgroundResource(R.drawable.celda_transporte_selected_abajo);
			else view.findViewById(R.id.fondo).setBackgroundResource(R.drawable.celda_transporte_selected_medio);
			 
			 return view;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return activeModes.get(selectedMode).getLines().get(groupPosition);
		}
		
		@Override
		public int getGroupCount() {
			return activeModes.get(selectedMode).getLines().size();
		}
		
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
		{
			// Group views are recycled. That is why the logo is reset to GONE below and shown
			// again only when a drawable is found.
			if (convertView == null){

				convertView = View.inflate(ctx, R.layout.selector_group_view, null);
			}
			
			TextView line = (TextView) convertView.findViewById(R.id.line);
			line.setText(activeModes.get(selectedMode).getLines().get(groupPosition).getDescription());

			ImageView logo = (ImageView) convertView.findViewById(R.id.logo);
			logo.setVisibility(View.GONE);
			Log.d("SelectorView", "SELECT MODE: "+selectedMode);
			// Miramos el modo de la linea para coger el logo al que pertenece: its position in the full
			// modes list, since selectedMode indexes activeModes.
			switch (modes.indexOf(activeModes.get(selectedMode))) 
			{
				// Metro, Cercanías and Metro Ligero use a per-line icon named "icon_" plus the
				// lowercased line code, so code "L1" looks up "icon_l1". The other modes use one
				// fixed icon for the mode.
				case MyModelManager.METRO:
					int id = ctx.getResources().getIdentifier("icon_" + activeModes.get(selectedMode).getLines().get(groupPosition).getCodLine().toLowerCase(), "drawable", ctx.getPackageName());
					if (id > 0) {
						logo.setBackgroundResource(id);
						logo.setVisibility(View.VISIBLE);
					}
					break;
				case MyModelManager.EMT:
					int id2 = ctx.getResources().getIdentifier("icon_emt", "drawable", ctx.getPackageName());
					if (id2 > 0) {
						logo.setBackgroundResource(id2);
						logo.setVisibility(View.VISIBLE);
					}
					break;
				case MyModelManager.CERCANIAS:
					int id3 = ctx.getResources().getIdentifier("icon_" + activeModes.get(selectedMode).getLines().get(groupPosition).getCodLine().toLowerCase(), "drawable", ctx.getPackageName());
					if (id3 > 0) {
						logo.setBackgroundResource(id3);
						logo.setVisibility(View.VISIBLE);
					}
					break;
				case MyModelManager.METRO_LIGERO:
					int id5 = ctx.getResources().getIdentifier("icon_" + activeModes.get(selectedMode).getLines().get(groupPosition).getCodLine().toLowerCase(), "drawable", ctx.getPackageName());
					if (id5 > 0) {
						logo.setBackgroundResource(id5);
						logo.setVisibility(View.VISIBLE);
					}
					break;
				case MyModelManager.INTERURBANOS:
					int id4 = ctx.getResources().getIdentifier("icon_interurbano", "drawable", ctx.getPackageName());
					if (id4 > 0) {
						logo.setBackgroundResource(id4);
						logo.setVisibility(View.VISIBLE);
					}
					break;
				case MyModelManager.URBANOS_MUNI:
					int id6 = ctx.getResources().getIdentifier("icon_interurbano_otro_municipio", "drawable", ctx.getPackageName());
					if (id6 > 0) {
						logo.setBackgroundResource(id6);
						logo.setVisibility(View.VISIBLE);
					}
					break;
			}
			
			// Expanded groups take the top cell shape so they join their children's middle and
			// bottom cells.
			if (isExpanded){
				convertView.findViewById(R.id.fondo).setBackgroundResource(R.drawable.celda_transporte_selected_arriba);
				convertView.findViewById(R.id.icon).setBackgroundResource(R.drawable.icon_borrar);
			}
			else{
				convertView.findViewById(R.id.fondo).setBackgroundResource(R.drawable.celda);
				convertView.findViewById(R.id.icon).setBackgroundResource(R.drawable.icon_pintar);
			}
			
			return convertView;
		}
		
		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, so they stay stable only while the adapter is not reused
			// for another mode; a new adapter is built on each selection.
			return true;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
	
	/**
	 * Método que realiza la actualización de los campos según el idioma seleccionado
	 */
	private void updateLanguage()
	{
		((TextView)lay.findViewById(R.id.title)).setText(Language.getString("selector.titulo"));

		((TextView)lay.findViewById(R.id.loadingFull)).setText(Language.getString("cargando"));
	}
	
}
