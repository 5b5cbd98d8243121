/*
 * Builds a full-screen stop finder overlay that gives three ways to pick a stop and reports the
 * choice through Event callbacks. The first way is a spinner of active modes with a search button,
 * which emits a mode index. The second is a text field with its own mode spinner: it searches stop
 * codes and names on a background thread, then emits one code, opens a popup list of matches, or
 * shows a toast. The third is a cascade of mode, line, itinerary and stop spinners that emits the
 * chosen stop code. In the cascade, each change resets the deeper selected* indexes to -1 and
 * refills the deeper spinners in order through rellenarSpinner2, 3 and 4.
 */
package com.zenrilix.ctm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crtm.mitransporte.R;
import com.belsanex.arcore.VisionCore;
import com.zenrilix.ctm.adapters.LineSearchResultAdapter;
import com.zenrilix.ctm.ar.MyModelManager;
import com.zenrilix.ctm.model.Line;
import com.zenrilix.ctm.model.LineItinerary;
import com.zenrilix.ctm.model.Mode;
import com.zenrilix.ctm.model.ShortStop;
import com.zenrilix.ctm.model.Stop;
import com.zenrilix.ctm.utils.Event;
import com.zenrilix.ctm.utils.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class LocalizadorView extends RelativeLayout implements View.OnClickListener{


	//CALLBACKS
	public Event Cerrar;
	/**
	 * Receives an index into modes (not activeModes), or -1 when the trailing "all" entry of
	 * spinner0 is chosen.
	 */
	public Event OnSearchPoi;
	/**
	 * Receives the codStop string of the chosen stop, whether it came from the text search, its
	 * popup list or the spinner cascade.
	 */
	public Event OnSearchPoiByCode;
	
	//GUI
	private PopupWindow mPopupWindow;
	private Context ctx;
	private Activity act;
	private RelativeLayout lay;
	private Button b_home;
	private RelativeLayout layoutLoading;
	/**
	 * modes is the full list from the model; activeModes keeps only entries with activo set, in
	 * the same order. Spinner positions index activeModes and are mapped back to modes by
	 * comparing codes.
	 */
	private List<Mode> modes, activeModes;
	/**
	 * Index into activeModes chosen in spinner0, or -1 while the trailing "all" entry is selected.
	 */
	private int selectedMode0;
	private Spinner spinner0, spinner1, spinner2, spinner3, spinner4, spinner5;
	/**
	 * Same convention as selectedMode0, but for spinner5, which scopes the text search.
	 */
	private int selectedMode5;
	/**
	 * Cascade indexes into activeModes, lines, itineraries and stops. Each is -1 while its spinner
	 * shows the prompt row at position 0.
	 */
	private int selectedMode;
	private int selectedLine;
	private int selectedItinerary;
	private int selectedStop;
	private Button b_buscar1;
	private Button b_buscar2;
	private EditText et_code;
	private Button b_buscar3;

	public LocalizadorView(Context context, Activity act) {
		super(context);

		ctx=context;
		this.act=act;

		//Se obtienen los modos
		modes = ((MyModelManager)VisionCore.core.model).modes;

		//INflado el layout
		lay = (RelativeLayout) act.getLayoutInflater().inflate(R.layout.view_localizador, null);

		//Se añade el layout
		RelativeLayout.LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		lay.setLayoutParams(params);
		addView(lay);

		//Se recupera el boton inicio.
		b_home=(Button)lay.findViewById(R.id.boton_home);
		b_home.setOnClickListener(this);

		layoutLoading = (RelativeLayout) findViewById(R.id.layoutLoadingFullScreen);

		//Se rellena el primer spinner
		modes=((MyModelManager)VisionCore.core.model).modes;
		activeModes=new ArrayList<Mode>();
		// Filtering keeps the relative order of modes, so code lookups below find each active
		// mode's position in the full list.
		for(int i=0;i<modes.size();i++){
			if(modes.get(i).activo)activeModes.add(modes.get(i));
		}

		//Se rellena el spinner
		String[] items=new String[activeModes.size()+1];
		String[] icons=new String[activeModes.size()+1];
		String[] icons2=new String[activeModes.size()+1];
		int original;
		for(int i=0;i<activeModes.size();i++){
			items[i]=Language.getString("mode"+activeModes.get(i).getCode());
			original=0;
			// Finds the position of this active mode in the full modes list; the switch below keys
			// its icon on that position.
			for(int j=0;j<modes.size();j++)if(modes.get(j).getCode().equals(activeModes.get(i).getCode())){
				original=j;
				break;
			}
			// original is compared against the MyModelManager constants. A position matching none
			// of them leaves both icon slots null, and the adapters then hide the icon.
			switch(original){
				case MyModelManager.METRO:
					icons[i]="icon_metro";
					icons2[i+1]="icon_metro";
					break;
				case MyModelManager.EMT:
					icons[i]="icon_emt";
					icons2[i+1]="icon_emt";
					break;
				case MyModelManager.CERCANIAS:
					icons[i]="icon_cercanias";
					icons2[i+1]="icon_cercanias";
					break;
				case MyModelManager.METRO_LIGERO:
					icons[i]="icon_metro_ligero";
					icons2[i+1]="icon_metro_ligero";
					break;
				case MyModelManager.INTERURBANOS:
					icons[i]="icon_interurbano";
					icons2[i+1]="icon_interurbano";
					break;
				case MyModelManager.URBANOS_MUNI:
					icons[i]="icon_interurbano_otro_municipio";
					icons2[i+1]="icon_interurbano_otro_municipio";
					break;
			}
		}
		items[activeModes.size()]=Language.getString("localizador.todos");
		selectedMode0=-1;
		spinner0=(Spinner)findViewById(R.id.spinner0);
		spinner1=(Spinner)findViewById(R.id.spinner1);
		spinner2=(Spinner)findViewById(R.id.spinner2);
		spinner3=(Spinner)findViewById(R.id.spinner3);
		spinner4=(Spinner)findViewById(R.id.spinner4);
		spinner5=(Spinner)findViewById(R.id.spinner5);
		IconArrayAdapter adapter0= new IconArrayAdapter(act,R.layout.my_spinner_textview2,items,icons);
        adapter0.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner0.setAdapter(adapter0);
        spinner0.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(	AdapterView<?> parent, View view, int position, long id) {
				// With 3 active modes there are 4 rows; choosing position 3 (the last) gives -1,
				// and choosing 1 gives activeModes index 1.
				if(position==spinner0.getCount()-1)selectedMode0=-1;
				else selectedMode0=position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        // Selects the trailing "all" row, so by default the mode search is not restricted.
        spinner0.setSelection(activeModes.size());

        // spinner5 reuses items and icons from spinner0; this must happen before items is
        // reassigned below.
        IconArrayAdapter adapter5= new IconArrayAdapter(act,R.layout.my_spinner_textview2,items,icons);
        adapter5.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        selectedMode5 = -1;
        spinner5.setAdapter(adapter5);
        spinner5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(	AdapterView<?> parent, View view, int position, long id) {
				if(position==spinner5.getCount()-1) selectedMode5 = -1;
				else selectedMode5 = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        spinner5.setSelection(activeModes.size());


        //Se rellena el tercer spinner
		selectedMode=-1;
		// items is rebuilt with the prompt at index 0 and the modes shifted up by one, to match
		// icons2.
		items=new String[activeModes.size()+1];
		for(int i=0;i<activeModes.size();i++)items[i+1]=Language.getString("mode"+activeModes.get(i).getCode());
		items[0]=Language.getString("localizador.modo");
		IconArrayWithDefaultAdapter adapter1= new IconArrayWithDefaultAdapter(act,R.layout.my_spinner_textview2,items,icons2);
        adapter1.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        selectedMode=-1;
        spinner1.setAdapter(adapter1);
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
			public void onItemSelected(	AdapterView<?> parent, View view, int position, long id) {
        		if(position==0)selectedMode=-1;
				else selectedMode=position-1;
				// The deeper indexes are reset before refilling, because rellenarSpinner2/3/4 read
				// them to decide what to list.
				selectedLine=-1;
				selectedItinerary=-1;
				selectedStop=-1;
				rellenarSpinner2();
				rellenarSpinner3();
				rellenarSpinner4();
				
			}
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner1.setSelection(0);


        //Se rellena el cuarto spinner
        selectedLine=-1;
        // With selectedMode still -1, this fills spinner2 with only its prompt and disables it;
        // the same holds for the next two fills.
        rellenarSpinner2();
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
			public void onItemSelected(	AdapterView<?> parent, View view, int position, long id) {
        		if(position==0)selectedLine=-1;
				else selectedLine=position-1;
				selectedItinerary=-1;
				selectedStop=-1;
				rellenarSpinner3();
				rellenarSpinner4();
				
			}
            @Override
            public void onNothingSelected(AdapterView<?> parent) {            	
            }
        });
        

        //Se rellena el quinto spinner
        selectedItinerary=-1;
        rellenarSpinner3();
        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
			public void onItemSelected(	AdapterView<?> parent, View view, int position, long id) {
        		if(position==0)selectedItinerary=-1;
				else selectedItinerary=position-1;
				selectedStop=-1;
				rellenarSpinner4();
			}
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        //Se rellena el sexto spinner
        selectedStop=-1;
        rellenarSpinner4();
        spinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
			public void onItemSelected(	AdapterView<?> parent, View view, int position, long id) {
        		if(position==0)selectedStop=-1;
				else selectedStop=position-1;
			}
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        
		//Se muestra el boton de busqueda
		b_buscar1 = (Button)lay.findViewById(R.id.boton_buscar1);
		b_buscar1.setOnClickListener(this);
		b_buscar2 = (Button)lay.findViewById(R.id.boton_buscar2);
		b_buscar2.setOnClickListener(this);
		et_code = (EditText)lay.findViewById(R.id.code);
		b_buscar3 = (Button)lay.findViewById(R.id.boton_buscar3);
		b_buscar3.setOnClickListener(this);
		
		
		// Returning true consumes every touch that reaches this overlay, so it does not pass
		// through to whatever lies beneath.
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// Sets the titles and button captions from Language, after all views are looked up.
		updateLanguage();
	}

	@Override
	public void onClick(View v) {
		if(v==b_home){
			if(Cerrar!=null)Cerrar.onEvent(null);
		}else if(v==b_buscar1){
			int mode=-1;
			// Maps the activeModes position back to modes. For example, with modes [A inactive, B,
			// C] and activeModes [B, C], selectedMode0 = 1 picks C and sends 2.
			if(selectedMode0!=-1)for(int i=0;i<modes.size();i++)if(modes.get(i).getCode().equals(activeModes.get(selectedMode0).getCode())){
				mode=i;
				break;
			}
			if(OnSearchPoi!=null){
				CTMApplication.sendAnalyticsEvent(CTMApplication.GA_CATEGORY_SECTION, CTMApplication.GA_ACTION_SECTION, CTMApplication.GA_LABEL_BUTTON_SEARCH, null);
				OnSearchPoi.onEvent(mode);
			}
		}else if(v==b_buscar2) {
			// Hides the soft keyboard before the search starts.
			InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			final String text = et_code.getText().toString().trim().toLowerCase();
			if (!text.equals("")) {
				layoutLoading.setVisibility(View.VISIBLE);
				// The search scans every stop list, so it runs off the UI thread. The results and
				// the hiding of the loading view are posted back with runOnUiThread.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						final List<Stop> stops = buscarParadas(text);
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								layoutLoading.setVisibility(View.INVISIBLE);
								// Exactly one match is emitted at once, several open the choice
								// popup, and none shows the "not found" toast.
								if (stops.size() == 1) {
									if (OnSearchPoiByCode != null) {
										CTMApplication.sendAnalyticsEvent(CTMApplication.GA_CATEGORY_SECTION, CTMApplication.GA_ACTION_SECTION, CTMApplication.GA_LABEL_BUTTON_SEARCH, null);
										OnSearchPoiByCode.onEvent(stops.get(0).getCodStop());
									}
								} else if (stops.size() > 0) {
									mostrarOpciones(stops);
								} else {
									Toast.makeText(ctx, Language.getString("localizador.no_encontrada"), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				});
				t.start();
			} else {
				Toast.makeText(ctx, Language.getString("localizador.sin_codigo"), Toast.LENGTH_SHORT).show();
			}
		}else if(v==b_buscar3){
			if(selectedStop!=-1){
				// Walks the cascade selections down to one stop. It is reached only when
				// selectedStop is set, and that requires the upper indexes to be set as well,
				// since each change resets the levels below it.
				String code=activeModes.get(selectedMode).getLines().get(selectedLine).getItineraries(ctx).get(selectedItinerary).getStops().get(selectedStop).getCodStop();
				if(OnSearchPoiByCode!=null){
					CTMApplication.sendAnalyticsEvent(CTMApplication.GA_CATEGORY_SECTION, CTMApplication.GA_ACTION_SECTION, CTMApplication.GA_LABEL_BUTTON_SEARCH, null);
					OnSearchPoiByCode.onEvent(code);
				}
			}else{
				Toast.makeText(ctx, Language.getString("localizador.sin_seleccion"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Runs on the background thread started in onClick. It collects stops whose short code or name
	 * contains the text, sorts them, and returns at most 50. It posts its own toasts through
	 * runOnUiThread because it is not on the UI thread.
	 */
	private List<Stop> buscarParadas(String texto) {
		List<Stop> temp = new ArrayList<Stop>();
		
		HashMap<String, ArrayList<Stop>> hashMapStopsForMode = new HashMap<String, ArrayList<Stop>>();
		
		boolean orderForCode = false;

		int limite = 50;
		
		try {
			// When spinner5 picks a mode, only that mode's pois are scanned. Otherwise every mode
			// with activo set is scanned.
			if (selectedMode5 != -1) {
				int mode = 0;
				for (int i = 0; i < modes.size(); i++){
					if (modes.get(i).getCode().equals(activeModes.get(selectedMode5).getCode())) {
						mode = i;
						break;
					}
				}
				List<Stop> stops = modes.get(mode).getPois();
				for (int j=0; j < stops.size(); j++) {
					// Both sides are lowercased and passed through stripAccents, so matching
					// ignores case and the mapped characters. A code match is checked first, and
					// any single code match switches the whole sort to numeric codes.
					if (stripAccents(stops.get(j).getShortCodStop().toLowerCase()).contains(stripAccents(texto))) {
						orderForCode = true;
						temp.add(stops.get(j));
					} else if (stripAccents(stops.get(j).getName().toLowerCase()).contains(stripAccents(texto))) {
						temp.add(stops.get(j));
					}
				}
			} else {
				for (int i = 0; i < modes.size(); i++){
					if (modes.get(i).activo) {
						List<Stop> stops = modes.get(i).getPois();
						for (int j = 0; j < stops.size(); j++) {
							if (stripAccents(stops.get(j).getShortCodStop().toLowerCase()).contains(stripAccents(texto))) {
								orderForCode = true;
								temp.add(stops.get(j));
							} else if (stripAccents(stops.get(j).getName().toLowerCase()).contains(stripAccents(texto))) {
								temp.add(stops.get(j));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// On any failure the user sees a toast and the result list is emptied, so the caller
			// receives an empty list.
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, Language.getString("localizador.no_encontrada"), Toast.LENGTH_LONG).show();
				}
			});

			e.printStackTrace();
			temp = new ArrayList<Stop>();
		}
		
		// The anonymous comparators can only read a final local, so the flag is copied.
		final boolean orderForCodeInComparator = orderForCode;
		
		//En el caso de ir a multimodal, en lugar de devolver todos los resultados mezclados, vamos a generar un hashMap identificando los resultados
		//de cada modo de transporte por separado. Ordenamos estos resultados y los añadimos en la lista temp
		if (temp != null && temp.size() > 1 && selectedMode5 == -1) {
			ArrayList<String> modesSearched = new ArrayList<String>();
			for(Stop stop : temp) {
				if(hashMapStopsForMode.containsKey(stop.getCodMode())) {
					ArrayList<Stop> listStopsForMode = hashMapStopsForMode.get(stop.getCodMode());
					if(listStopsForMode != null) { 
						listStopsForMode.add(stop);
					}
				} else {
					ArrayList<Stop> newListStopsForMode = new ArrayList<Stop>();
					newListStopsForMode.add(stop);
					hashMapStopsForMode.put(stop.getCodMode(), newListStopsForMode);
					// HashMap keeps no order, so modesSearched records the order in which modes
					// first appear. For mode codes [4, 8, 4], the result is the sorted 4 group
					// followed by the 8 group.
					modesSearched.add(stop.getCodMode());
				}
			}
			
			temp.clear();
			for(String codMode : modesSearched) {
				ArrayList<Stop> listStopsForMode = hashMapStopsForMode.get(codMode);
				// When any code matched, the comparator orders by the integer value of the trimmed
				// short code. Otherwise it orders by name with accents stripped, and equal names
				// fall back to codStop + name, so "12sol" comes before "7sol" as strings.
				Collections.sort(listStopsForMode, new Comparator<Stop>() {
					@Override
					public int compare(Stop o1, Stop o2) {
						return orderForCodeInComparator ? 
								Integer.valueOf(o1.getShortCodStop().trim()).compareTo(Integer.valueOf(o2.getShortCodStop().trim()))
								: o1.getName().toLowerCase().equalsIgnoreCase(o2.getName().toLowerCase()) ? 
								stripAccents(o1.getCodStop()+o1.getName().toLowerCase()).compareToIgnoreCase(stripAccents(o2.getCodStop()+o2.getName().toLowerCase()))
								: stripAccents(o1.getName().toLowerCase()).compareToIgnoreCase(stripAccents(o2.getName().toLowerCase()));
					}
				});
				
				temp.addAll(listStopsForMode); 
			}
		}

		//En el caso de ir a un único modo de trasnporte, simplemente los ordenamos y los devolvemos limitados. 
		if (temp !=null && temp.size()>1 && selectedMode5!=-1) {
			// With a single mode there is no grouping; the same ordering is applied to the whole
			// list.
			Collections.sort(temp, new Comparator<Stop>() {
				@Override
				public int compare(Stop o1, Stop o2) {
					return orderForCodeInComparator ? 
							Integer.valueOf(o1.getShortCodStop().trim()).compareTo(Integer.valueOf(o2.getShortCodStop().trim()))
							: o1.getName().toLowerCase().equalsIgnoreCase(o2.getName().toLowerCase()) ? 
							stripAccents(o1.getCodStop()+o1.getName().toLowerCase()).compareToIgnoreCase(stripAccents(o2.getCodStop()+o2.getName().toLowerCase()))
							: stripAccents(o1.getName().toLowerCase()).compareToIgnoreCase(stripAccents(o2.getName().toLowerCase()));
				}
			});
		}
		
		// Copies the first 50 sorted results; breaking at index 49 matches limite.
		List<Stop> tempLimited = new ArrayList<Stop>();
		
		for (int i = 0; i < temp.size(); i++) {
			Stop stop = temp.get(i);
			tempLimited.add(stop);
			if (i==49)	break;
		}

		// The limit toast appears whenever 50 or more matched, including exactly 50.
		if (temp.size() >= limite) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, Language.getString("localizador.limite"), Toast.LENGTH_LONG).show();
				}
			});
		}

		return tempLimited;
	}
	
	/**
	 * replacement and accents are parallel arrays of 27 entries each: stripAccents turns
	 * accents[i] into replacement[i].
	 */
	char[] replacement = {'a', 'a', 'a', 'a', 'a', 'a', 'c', 'e', 'e', 'e', 'e', 'i', 'i', 'i', 'i', 'n', 'o', 'o', 'o', 'o', 'o', 'u', 'u', 'u', 'u', 'y', 'y'}; 
	char[] accents= { 0xe0, 0xe1, 0xe2, 0xe3, 0xe4, 0xe5, 0xe7, 0xe9, 0xe8, 0xea, 0xeb, 0xec, 0xed, 0xee, 0xef, 0xf1, 0xf2, 0xf3, 0xf4, 0xf6, 0xf5, 0xf9, 0xfa, 0xfb, 0xfc, 0xfd, 0xff};
	/**
	 * Applies every pair in turn through String.replace and returns the new string; characters not
	 * in accents pass through unchanged.
	 */
	public String stripAccents (String s) {
		for (int i=0 ; i<accents.length ; i++) s = s.replace(accents[i], replacement[i]);
		return s ; 
	}

	private void mostrarOpciones(final List<Stop> stops) {
		
		// The result adapter also receives modes, along with the stops.
		ListAdapter adapter= new LineSearchResultAdapter(ctx,R.layout.my_spinner_textview2,stops, modes);
		
		View view = LayoutInflater.from(getContext()).inflate(R.layout.popup_list_layout, null, false);
		final ListView list = (ListView) view.findViewById(R.id.listview);
		list.setAdapter(adapter);
        
        // The popup fills the screen and is focusable. It is shown centred over this view, and
        // mPopupWindow keeps it so dismissPopupWindow can close it later.
        mPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(null, ""));
        
        mPopupWindow.setOutsideTouchable(true);

        // Finally, show the popup window at the center location of root relative layout
        mPopupWindow.showAtLocation(this, Gravity.CENTER, 0, 0);
        
        // Clicking outside the list closes the popup
        view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This listener is set on the popup's root view, so a click there that is not on
				// the list dismisses the popup.
				if (v!=list) {
					mPopupWindow.dismiss();
				}
			}
		});
        
        // Emits the code of the tapped stop (the position indexes the same list given to the
        // adapter), then closes the popup.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(OnSearchPoiByCode!=null){
					OnSearchPoiByCode.onEvent(stops.get(position).getCodStop());
				}
				mPopupWindow.dismiss();
			}
		});
	}
	
	/**
	 * mPopupWindow stays null until the first popup is shown, so the check covers both that case
	 * and a popup already closed.
	 */
	public void dismissPopupWindow() {
		if (mPopupWindow != null && mPopupWindow.isShowing())
			mPopupWindow.dismiss();
	}

	//Otros métodos
	private void rellenarSpinner2() {
		List<Line> lines;
		// Lines come from the full modes entry found by code; with no mode chosen, the list is
		// empty and only the prompt row remains.
		if(selectedMode!=-1){
			int mode=0;
			for(int i=0;i<modes.size();i++)if(modes.get(i).getCode().equals(activeModes.get(selectedMode).getCode())){
				mode=i;
				break;
			}
			lines=modes.get(mode).getLines();
		}else{
			lines=new ArrayList<Line>();
		}
		String[] items=new String[lines.size()+1];
		String[] icons=new String[lines.size()+1];
		for(int i=0;i<lines.size();i++){
			items[i+1]=lines.get(i).getDescription();
			// Each line's icon name is built from its lowercased code; the adapters hide the icon
			// when no drawable has that name.
			icons[i+1]="icon_"+lines.get(i).getCodLine().toLowerCase();
		}
		items[0]=Language.getString("localizador.linea");
        IconArrayWithDefaultAdapter adapter2= new IconArrayWithDefaultAdapter(ctx,R.layout.my_spinner_textview2,items,icons);
        adapter2.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(adapter2);
        spinner2.setSelection(0);
    	// A spinner with nothing but the prompt is disabled, and the centered row is then drawn
    	// grey.
    	if(lines.size()==0)spinner2.setEnabled(false);
    	else spinner2.setEnabled(true);
	}
	
	private void rellenarSpinner3() {
		List<LineItinerary> itis;
		if(selectedLine!=-1){
			int mode=0;
			for(int i=0;i<modes.size();i++)if(modes.get(i).getCode().equals(activeModes.get(selectedMode).getCode())){
				mode=i;
				break;
			}
			// getItineraries takes the Context; the list is shown by name only, with every icon
			// slot left null.
			itis=modes.get(mode).getLines().get(selectedLine).getItineraries(ctx);
		}else{
			itis=new ArrayList<LineItinerary>();
		}
		String[] items=new String[itis.size()+1];
		String[] icons=new String[itis.size()+1];
		for(int i=0;i<itis.size();i++)items[i+1]=itis.get(i).getName();
		items[0]=Language.getString("localizador.itinerario");
        IconArrayWithDefaultAdapter adapter3= new IconArrayWithDefaultAdapter(ctx,R.layout.my_spinner_textview,items,icons);
        adapter3.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner3.setAdapter(adapter3);
        spinner3.setSelection(0);
    	if(itis.size()==0)spinner3.setEnabled(false);
    	else spinner3.setEnabled(true);
	}

	private void rellenarSpinner4() {
		List<ShortStop> stops;
		if(selectedItinerary!=-1){
			int mode=0;
			for(int i=0;i<modes.size();i++)if(modes.get(i).getCode().equals(activeModes.get(selectedMode).getCode())){
				mode=i;
				break;
			}
			stops=modes.get(mode).getLines().get(selectedLine).getItineraries(ctx).get(selectedItinerary).getStops();
		}else{
			stops=new ArrayList<ShortStop>();
		}
		String[] items=new String[stops.size()+1];
		String[] icons=new String[stops.size()+1];
		// Stop rows read as "short code - name"; positions are shifted by one for the prompt, as
		// in the other cascade spinners.
		for(int i=0;i<stops.size();i++)items[i+1]=stops.get(i).getShortCodStop()+" - "+stops.get(i).getName();
		items[0]=Language.getString("localizador.parada");
        IconArrayWithDefaultAdapter adapter4= new IconArrayWithDefaultAdapter(ctx,R.layout.my_spinner_textview,items,icons);
        adapter4.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner4.setAdapter(adapter4);
        spinner4.setSelection(0);
    	if(stops.size()==0)spinner4.setEnabled(false);
    	else spinner4.setEnabled(true);
	}
	
	//ADAPTERS Y NUEVAS VISTAS

	public class IconArrayAdapter extends ArrayAdapter<String>{

		String[] icons;
		/**
		 * icons must be at least as long as objects, since each row reads icons[position].
		 */
		public IconArrayAdapter(Context context, int textViewResourceId, String[] objects, String[] icons) {
			super(context, textViewResourceId, objects);
			this.icons=icons;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCenterCustomView(position, convertView, parent);
		}
		
		public View getCustomView(int position, View convertView, ViewGroup parent) {
			// Inflating the layout for the custom Spinner
			View layout = inflate(LocalizadorView.this.ctx,R.layout.my_spinner_textview2,null);
			TextView label=(TextView)layout.findViewById(R.id.texto);
			label.setText(getItem(position));
			ImageView icon=(ImageView)layout.findViewById(R.id.icon);
			// A null icon name, or a name for which getIdentifier finds no drawable (returns 0),
			// hides the icon instead of leaving an empty slot.
			if(icons[position]==null){
				icon.setVisibility(View.GONE);
			}else{
				int id = LocalizadorView.this.ctx.getResources().getIdentifier(icons[position], "drawable", LocalizadorView.this.ctx.getPackageName());
				if(id>0)icon.setBackgroundResource(id);
				else icon.setVisibility(View.GONE);
			}
			// Returning the layout view
			return layout;
		}
		
		public View getCenterCustomView(int position, View convertView, ViewGroup parent) {
			// Inflating the layout for the custom Spinner
			View layout = inflate(LocalizadorView.this.ctx,R.layout.my_spinner_textview2_center,null);
			TextView label=(TextView)layout.findViewById(R.id.texto);
			label.setText(getItem(position));
			ImageView icon=(ImageView)layout.findViewById(R.id.icon);
			if(icons[position]==null){
				icon.setVisibility(View.GONE);
			}else{
				int id = LocalizadorView.this.ctx.getResources().getIdentifier(icons[position], "drawable", LocalizadorView.this.ctx.getPackageName());
				if(id>0)icon.setBackgroundResource(id);
				else icon.setVisibility(View.GONE);
			}
			// Returning the layout view
			return layout;
		}		
		
	}		
	
	public class IconArrayWithDefaultAdapter extends ArrayAdapter<String>{

		String[] icons;
		public IconArrayWithDefaultAdapter(Context context, int textViewResourceId, String[] objects, String[] icons) {
			super(context, textViewResourceId, objects);
			this.icons=icons;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Position 0 holds the prompt, so the dropdown shows an empty View in its place and
			// the prompt is not offered as a choice.
			if (position == 0) return new View (LocalizadorView.this.ctx);
			return getCustomView(position, convertView, parent);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCenterCustomView(position, convertView, parent);
		}
		
		public View getCustomView(int position, View convertView, ViewGroup parent) {
			// Inflating the layout for the custom Spinner
			View layout = inflate(LocalizadorView.this.ctx,R.layout.my_spinner_textview2,null);
			TextView label=(TextView)layout.findViewById(R.id.texto);
			label.setText(getItem(position));
			ImageView icon=(ImageView)layout.findViewById(R.id.icon);
			if(icons[position]==null){
				icon.setVisibility(View.GONE);
			}else{
				int id = LocalizadorView.this.ctx.getResources().getIdentifier(icons[position], "drawable", LocalizadorView.this.ctx.getPackageName());
				if(id>0)icon.setBackgroundResource(id);
				else icon.setVisibility(View.GONE);
			}
			// Returning the layout view
			return layout;
		}
		
		public View getCenterCustomView(int position, View convertView, ViewGroup parent) {
			// Inflating the layout for the custom Spinner
			View layout = inflate(LocalizadorView.this.ctx,R.layout.my_spinner_textview2_center,null);
			TextView label=(TextView)layout.findViewById(R.id.texto);
			label.setText(getItem(position));

			// getCount() of 1 means only the prompt is present, so the closed spinner text is
			// drawn grey; otherwise it is drawn black.
			if(getCount() == 1)label.setTextColor(Color.rgb(127, 127, 127));
			else label.setTextColor(Color.rgb(0, 0, 0));
			
			
			ImageView icon=(ImageView)layout.findViewById(R.id.icon);
			if(icons[position]==null){
				icon.setVisibility(View.GONE);
			}else{
				int id = LocalizadorView.this.ctx.getResources().getIdentifier(icons[position], "drawable", LocalizadorView.this.ctx.getPackageName());
				if(id>0)icon.setBackgroundResource(id);
				else icon.setVisibility(View.GONE);
			}
			// Returning the layout view
			return layout;
		}		
		
	}

	/**
	 * Only texts are set here, not the spinner contents; the three search buttons share one
	 * caption.
	 */
	private void updateLanguage() {
		((TextView)lay.findViewById(R.id.title)).setText(Language.getString("localizador.titulo"));
		((TextView)lay.findViewById(R.id.opcion1)).setText(Language.getString("localizador.opcion1"));
		((TextView)lay.findViewById(R.id.opcion2)).setText(Language.getString("localizador.opcion2"));
		((TextView)lay.findViewById(R.id.opcion3)).setText(Language.getString("localizador.opcion3"));
		((TextView)lay.findViewById(R.id.estacion)).setText(Language.getString("localizador.estacion"));
		b_buscar1.setText(Language.getString("localizador.buscar"));
		b_buscar2.setText(Language.getString("localizador.buscar"));
		b_buscar3.setText(Language.getString("localizador.buscar"));
	}
	
}
