/*
 * Builds a settings panel where the user switches categories and point-of-interest types on or
 * off, picks Spanish or English, sets a point count, toggles saved KML options, saves, or starts a
 * data update. The constructor copies the current values from the static Configuration into
 * private fields and draws one row per saved KML option. Clicks change only those copies and their
 * images. Saving runs SaveTask, which first copies the fields back into Configuration on the UI
 * thread, then writes them to SharedPreferences and notifies the model manager in the background
 * before firing Save. The update button runs UpdateAppDataTask, guarded by MainActivity.isUpdating
 * and a connectivity check, and reports the outcome with a toast.
 */
package com.zenrilix.ctm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crtm.mitransporte.R;
import com.belsanex.arcore.VisionCore;
import com.belsanex.arcore.utils.VisionUtils;
import com.zenrilix.ctm.ar.MyModelManager;
import com.zenrilix.ctm.config.Configuration;
import com.zenrilix.ctm.model.ConfigAppKml;
import com.zenrilix.ctm.model.LanguageName;
import com.zenrilix.ctm.utils.Event;
import com.zenrilix.ctm.utils.Language;
import com.zenrilix.ctm.utils.UpdateUtils;
import com.zenrilix.ctm.ws.ConfigAppKmlsResponse;

/**
 * One onClick handles every control found in the inflated layout; the switches built for KML rows
 * have their own listeners instead.
 */
public class ConfiguracionView extends RelativeLayout implements View.OnClickListener{
	
	// Offsets added to the KML id to build unique ids for the generated views
	private int increment_for_kml_relative_icons = 1000;
	private int increment_for_kml_icons = 2000;
	private int increment_for_kml_labels = 3000;
	private int increment_for_kml_switchs = 4000;
	/**
	 * KML option list read from storage in the constructor. The row switches change the active
	 * flag of its entries in place, and savePreferences writes the whole object back, so those
	 * changes persist only after saving.
	 */
	ConfigAppKmlsResponse savedConfig = null;
	private RelativeLayout lay;
	/**
	 * These flags are working copies of the Configuration switches, taken in the constructor and
	 * flipped by onClick. Configuration sees them only when SaveTask.onPreExecute copies them
	 * back, so closing without saving leaves Configuration unchanged.
	 */
	private boolean emt;
	private boolean inter;
	private boolean urbanos;
	private boolean metro;
	private boolean ligero;
	private boolean cercanias;
	private boolean offices_gestion;
	private boolean offices_infor;
	private boolean estancos;
	private boolean cajeros;
	private Button b_home;
	private ImageView img_emt;
	private ImageView img_inter;
	private ImageView img_urbanos;
	private ImageView img_metro;
	private ImageView img_ligero;
	private ImageView img_cercanias;
	private ImageView img_offices_gestion;
	private ImageView img_offices_infor;
	private ImageView img_estancos;
	private ImageView img_cajeros;
	private ImageView flag_es;
	private ImageView flag_en;
	private TextView textIdioma_es;
	private TextView textIdioma_en;
	/**
	 * Language pending in this view, true for Spanish. It also chooses which KML names are shown,
	 * while the fixed labels follow Language.actual.
	 */
	private Boolean idioma_es;
	/**
	 * Point count chosen with the seek bar; always the bar's progress plus one.
	 */
	private int maxPois;
	private RelativeLayout b_guardar_config;
	private RelativeLayout b_update;
	private LinearLayout layoutCargando;
	private RelativeLayout layoutUpdate;
	private Context ctx;
	
	
	/**
	 * Eventos para avisar de que se ha cerrado la vista o se ha guardado la configuración
	 */
	public Event Cerrar, Save;
	public Event FinishUpdate;
	
	private LinearLayout layout_kmls;
	
	private TextView sel_other_categories;
	
	
	public ConfiguracionView(Context context, final Activity act){	
		super(context);
		ctx = context;
		// Inflating with a null parent leaves lay without layout params from the layout file, so
		// MATCH_PARENT params are set before it is added as the only child.
		this.lay = (RelativeLayout)act.getLayoutInflater().inflate(R.layout.view_configuracion, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		this.lay.setLayoutParams(params);
		this.addView(this.lay);
		
		this.b_home = (Button)this.lay.findViewById(R.id.boton_home);
		this.b_home.setOnClickListener(this);
		
		// findViewById on this finds the views inside lay because lay is a child of this view.
		this.img_emt = (ImageView)findViewById(R.id.sw_emt);
		this.img_emt.setOnClickListener(this);
		this.emt = Configuration.sw_emt;
		// Only the off state is set here, so a switch that starts on shows whatever image the
		// layout file gives it.
		if (!this.emt)
			this.img_emt.setImageResource(R.drawable.switch_off);
		
		this.img_inter = (ImageView)findViewById(R.id.sw_inter);
		this.img_inter.setOnClickListener(this);
		this.inter = Configuration.sw_inter;
		if (!this.inter)
			this.img_inter.setImageResource(R.drawable.switch_off);
		
		this.img_urbanos = (ImageView)findViewById(R.id.sw_urbanos);
		this.img_urbanos.setOnClickListener(this);
		this.urbanos = Configuration.sw_urbanos;
		if (!this.urbanos)
			this.img_urbanos.setImageResource(R.drawable.switch_off);
		
		this.img_metro = (ImageView)findViewById(R.id.sw_metro);
		this.img_metro.setOnClickListener(this);
		this.metro = Configuration.sw_metro;
		if (!this.metro)
			this.img_metro.setImageResource(R.drawable.switch_off);
		
		this.img_ligero = (ImageView)findViewById(R.id.sw_ligero);
		this.img_ligero.setOnClickListener(this);
		this.ligero = Configuration.sw_ligero;
		if (!this.ligero)
			this.img_ligero.setImageResource(R.drawable.switch_off);
		
		this.img_cercanias = (ImageView)findViewById(R.id.sw_cercanias);
		this.img_cercanias.setOnClickListener(this);
		this.cercanias = Configuration.sw_cercanias;
		if (!this.cercanias)
			this.img_cercanias.setImageResource(R.drawable.switch_off);
		
		this.img_offices_gestion = (ImageView)findViewById(R.id.sw_poi_offices_gestion);
		this.img_offices_gestion.setOnClickListener(this);
		this.offices_gestion = Configuration.sw_offices_gestion;
		if (!this.offices_gestion)
			this.img_offices_gestion.setImageResource(R.drawable.switch_off);
		
		this.img_offices_infor = (ImageView)findViewById(R.id.sw_poi_offices_infor);
		this.img_offices_infor.setOnClickListener(this);
		this.offices_infor = Configuration.sw_offices_infor;
		if (!this.offices_infor)
			this.img_offices_infor.setImageResource(R.drawable.switch_off);
		
		this.img_estancos = (ImageView)findViewById(R.id.sw_poi_estancos);
		this.img_estancos.setOnClickListener(this);
		this.estancos = Configuration.sw_estancos;
		if (!this.estancos)
			this.img_estancos.setImageResource(R.drawable.switch_off);
		
		this.img_cajeros = (ImageView)findViewById(R.id.sw_poi_cajeros);
		this.img_cajeros.setOnClickListener(this);
		this.cajeros = Configuration.sw_cajeros;
		if (!this.cajeros)
			this.img_cajeros.setImageResource(R.drawable.switch_off);
		
		
		this.flag_es = (ImageView)findViewById(R.id.flag_es);
		this.flag_es.setOnClickListener(this);
		this.idioma_es = Configuration.idioma_es;
		this.flag_en = (ImageView)findViewById(R.id.flag_en);
		this.flag_en.setOnClickListener(this);
		this.textIdioma_es= (TextView)findViewById(R.id.textIdioma_es);		
		this.textIdioma_en= (TextView)findViewById(R.id.textIdioma_en);	
		
		// When English is saved, the Spanish flag shows its pressed image and the English flag its
		// plain one, the same pair that a click on flag_en sets.
		if(!idioma_es){
			flag_es.setImageResource(R.drawable.flag_es_pressed);
			flag_en.setImageResource(R.drawable.flag_en);			
		}	
		
		// Must run before drawKmlsOptions and updateLanguage, which both iterate the list it
		// returns.
		savedConfig = ConfigAppKmlsResponse.readConfigAppKmls(context);		
						
		layout_kmls = (LinearLayout)findViewById(R.id.layout_kmls);
		sel_other_categories = (TextView)findViewById(R.id.sel_other_categories);
		// The heading for extra categories is hidden when there are no KML options to list.
		if (savedConfig.getConfigAppKmls() != null && savedConfig.getConfigAppKmls().size() > 0){
			sel_other_categories.setVisibility(View.VISIBLE);
		}		
		else {
			sel_other_categories.setVisibility(View.GONE);
		}
		
		drawKmlsOptions();
			
		this.maxPois = Configuration.maxCorePoints;
		
		final TextView tracking = (TextView)findViewById(R.id.seekValue);
		tracking.setText(""+maxPois);
		SeekBar seek = (SeekBar)findViewById(R.id.seek);
		// The bar is zero-based while the count starts at one: a saved count of 10 puts the thumb
		// at progress 9, and progress 0 means one point.
		seek.setProgress(maxPois-1);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Updates only the field and the number shown; Configuration.maxCorePoints changes
				// on save.
				maxPois = progress+1;
				tracking.setText(""+maxPois);
				
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
		});
		
		
		// Returning true consumes every touch that reaches this view and that no child takes, so
		// it does not fall through to views behind the panel.
		this.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				
				return true;
			}
			
		});
		
		this.b_guardar_config = (RelativeLayout)findViewById(R.id.bt_guardar_config);
		this.b_guardar_config.setOnClickListener(this);
		
		this.b_update = (RelativeLayout)findViewById(R.id.bt_update);
		this.b_update.setOnClickListener(this);
		
		this.layoutCargando = (LinearLayout)findViewById(R.id.layoutCargando);
		this.layoutUpdate = (RelativeLayout)findViewById(R.id.layoutUpdateFullScreen);

		// Colors the language labels to match idioma_es before updateLanguage fills their texts.
		updateFlags();
		
		// This is the only call to updateLanguage, so texts keep the language Language.actual had
		// when the view was built; flag clicks do not refresh them.
		updateLanguage();
	}
	
	
	
	public void onClick(View v) {	
		if(v== b_home){
			
			// Closing rebuilds Language.actual from the saved Configuration.idioma_es, which
			// discards an unsaved language choice.
			if(Configuration.idioma_es)
				Language.actual=Language.ES;
			else
				Language.actual=Language.EN;
			if(Cerrar!=null) Cerrar.onEvent(null);
		}
		else if (v== img_emt){
			// Each switch branch flips its copy and image the same way; nothing is written until
			// the save button runs guardar.
			if (this.emt){
				this.emt = false;
				img_emt.setImageResource(R.drawable.switch_off);		
			}
			else{
				this.emt = true;
				img_emt.setImageResource(R.drawable.switch_on);			
			}
		}
		else if (v== img_inter){
			if (this.inter){
				this.inter = false;
				img_inter.setImageResource(R.drawable.switch_off);		
			}
			else{
				this.inter = true;
				img_inter.setImageResource(R.drawable.switch_on);			
			}
		}
		else if (v== img_urbanos){
			if (this.urbanos){
				this.urbanos = false;
				img_urbanos.setImageResource(R.drawable.switch_off);		
			}
			else{
				this.urbanos = true;
				img_urbanos.setImageResource(R.drawable.switch_on);			
			}
		}
		else if (v== img_metro){
			if (this.metro){
				this.metro = false;
				img_metro.setImageResource(R.drawable.switch_off);		
			}
			else{
				this.metro = true;
				img_metro.setImageResource(R.drawable.switch_on);			
			}
		}
		else if (v== img_ligero){
			if (this.ligero){
				this.ligero = false;
				img_ligero.setImageResource(R.drawable.switch_off);		
			}
			else{
				this.ligero = true;
				img_ligero.setImageResource(R.drawable.switch_on);			
			}
		}
		else if (v== img_cercanias){
			if (this.cercanias){
				this.cercanias = false;
				img_cercanias.setImageResource(R.drawable.switch_off);		
			}
			else{
				this.cercanias = true;
				img_cercanias.setImageResource(R.drawable.switch_on);			
			}
		}
		else if (v== img_offices_gestion){
			if (this.offices_gestion){
				this.offices_gestion = false;
				img_offices_gestion.setImageResource(R.drawable.switch_off);		
			}
			else{
				this.offices_gestion = true;
				img_offices_gestion.setImageResource(R.drawable.switch_on);			
			}
		}
		else if (v== img_offices_infor){
			if (this.offices_infor){
				this.offices_infor = false;
				img_offices_infor.setImageResource(R.drawable.switch_off);		
			}
			else{
				this.offices_infor = true;
				img_offices_infor.setImageResource(R.drawable.switch_on);			
			}
		}
		else if (v== img_estancos){
			if (this.estancos){
				this.estancos = false;
				img_estancos.setImageResource(R.drawable.switch_off);		
			}
			else{
				this.estancos = true;
				img_estancos.setImageResource(R.drawable.switch_on);			
			}
		}
		else if (v== img_cajeros){
			if (this.cajeros){
				this.cajeros = false;
				img_cajeros.setImageResource(R.drawable.switch_off);		
			}
			else{
				this.cajeros = true;
				img_cajeros.setImageResource(R.drawable.switch_on);			
			}
		}
		else if (v==flag_es){
			// A click on the flag already selected does nothing; otherwise the pending language
			// flips, the flag images swap and updateFlags recolors the labels.
			if(!idioma_es){
				idioma_es = true;
				flag_es.setImageResource(R.drawable.flag_es);
				flag_en.setImageResource(R.drawable.flag_en_pressed);	
				updateFlags();
			}
		}
		else if (v==flag_en){
			if(idioma_es){
				idioma_es = false;
				flag_es.setImageResource(R.drawable.flag_es_pressed);
				flag_en.setImageResource(R.drawable.flag_en);		
				updateFlags();
			}
		}
		else if (v==this.b_guardar_config){
			guardar();
		}
		else if (v==this.b_update){
			// MainActivity.isUpdating is raised by UpdateAppDataTask while it runs, so a second
			// press during an update only shows a toast.
			if(!MainActivity.isUpdating)
				updateAppData();
			else Toast.makeText(ctx, Language.getString("popupupdate.isupdating"), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds one row per saved KML option inside layout_kmls: a container holding a centred icon
	 * on the left, the localized name, and an on/off switch at the right edge. View ids come from
	 * the KML id plus fixed offsets so updateLanguage can later find each label. A null option
	 * list makes the loop throw, and the outer catch prints it, leaving the section empty.
	 */
	private void drawKmlsOptions() {		
		try {			 
			
			for(final ConfigAppKml savedKmlData : savedConfig.getConfigAppKmls()) {
			  try {
				
				// A non-numeric id throws NumberFormatException, and the catch below skips only
				// that KML's row. Rows before and after it are drawn.
				final int idOfRelativeKml = Integer.parseInt(savedKmlData.getId());
				
				// For a KML with id "7" the ids are 7 for the row, 1007 for the icon box, 2007 for
				// the icon, 3007 for the label and 4007 for the switch.
				final int idOfRelativeIconKml = Integer.parseInt(savedKmlData.getId()) + increment_for_kml_relative_icons;
				
				final int idOfIconKml = Integer.parseInt(savedKmlData.getId()) + increment_for_kml_icons;
				
				final int idOfLabelKml = Integer.parseInt(savedKmlData.getId()) + increment_for_kml_labels;
				
				final int idOfSwitchKml = Integer.parseInt(savedKmlData.getId()) + increment_for_kml_switchs;
							
				
				// First view outside : RelativeLayout added to the LinearLayout
				
				RelativeLayout relativeLayout = new RelativeLayout(ctx);
				
				relativeLayout.setId(idOfRelativeKml);
				
				LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
						 LayoutParams.WRAP_CONTENT,
						 LayoutParams.WRAP_CONTENT);
				
				 // Every size and margin in the row goes through VisionUtils.scalePixels rather
				 // than being used as raw pixels.
				 rlp.setMargins(VisionUtils.scalePixels(5), VisionUtils.scalePixels(10), VisionUtils.scalePixels(5), 0);
				
				 relativeLayout.setLayoutParams(rlp);
				 
				// Second view inside : RelativeLayout where we put Icon
				 
				 	RelativeLayout relativeLayoutForCenterIcon = new RelativeLayout(ctx);
				 
				 	relativeLayoutForCenterIcon.setId(idOfRelativeIconKml);
				 
					// The icon box is 45 scaled units wide and the label's left margin is 50, so
					// the name starts just past the icon.
					RelativeLayout.LayoutParams relativeLayoutForCenterIconLP = new RelativeLayout.LayoutParams(
													VisionUtils.scalePixels(45),
													LayoutParams.WRAP_CONTENT);
					
					relativeLayoutForCenterIconLP.addRule(RelativeLayout.CENTER_VERTICAL);
					
					relativeLayoutForCenterIcon.setLayoutParams(relativeLayoutForCenterIconLP);
				 
				// Third view inside : ImageView with Icon
				 
					 ImageView imageIcon = new ImageView(ctx);
					 
					 imageIcon.setId(idOfIconKml);
					 					 
					 RelativeLayout.LayoutParams imageIconLP = new RelativeLayout.LayoutParams(
															VisionUtils.scalePixels(25),
															VisionUtils.scalePixels(25));
					 
					 imageIconLP.addRule(RelativeLayout.CENTER_IN_PARENT);
					 
					 // If the icon cannot be loaded or scaled, the exception is swallowed and the
					 // row keeps an empty ImageView.
					 try {
						 imageIcon.setImageBitmap(
								 Bitmap.createScaledBitmap(
										 savedKmlData.getIconForKmlOption(ctx),
										 VisionUtils.scalePixels(25),
										 VisionUtils.scalePixels(25), true));
					 } catch (Exception e) {
					 }
					 
					 imageIcon.setLayoutParams(imageIconLP);		 
				 
				 	relativeLayoutForCenterIcon.addView(imageIcon);
				 
				// Fourth view inside : Label of Option shown
				
					 TextView title = new TextView(ctx);
					 
					 title.setId(idOfLabelKml);
					 
					 title.setTextColor(ctx.getResources().getColor(android.R.color.white));
					 
					 // Uses the pending idioma_es, which in the constructor equals the saved
					 // Configuration.idioma_es.
					 changeLanguageOfKmlTitle(savedKmlData, title);
					 
					 RelativeLayout.LayoutParams titleLP = new RelativeLayout.LayoutParams(
							 LayoutParams.WRAP_CONTENT,
							 LayoutParams.WRAP_CONTENT);
					 
					 titleLP.addRule(RelativeLayout.CENTER_VERTICAL);
					 
					 // The right margin of 60 keeps the name clear of the switch, which sits 20
					 // from the right edge.
					 titleLP.setMargins(
							 VisionUtils.scalePixels(50), 0, VisionUtils.scalePixels(60), 0);
					 
					 title.setLayoutParams(titleLP);
				 
				// Fifth view inside : Switch for yes / no
					 
					 ImageView imageSwitch = new ImageView(ctx);
					 					
					 imageSwitch.setId(idOfSwitchKml);
					 					 
					 RelativeLayout.LayoutParams imageSwitchLP = new RelativeLayout.LayoutParams(
							 LayoutParams.WRAP_CONTENT,
							 LayoutParams.WRAP_CONTENT);
					 
					 imageSwitchLP.addRule(RelativeLayout.CENTER_VERTICAL);
					 
					 imageSwitchLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					 
					 imageSwitchLP.setMargins(
							 0, 0, VisionUtils.scalePixels(20), 0);
					 
					 imageSwitch.setLayoutParams(imageSwitchLP);						 
					 
					 // The switch image starts from the stored active flag of this KML.
					 if (savedKmlData.isActive()) 
						 imageSwitch.setImageResource(R.drawable.switch_on);
					 else
						 imageSwitch.setImageResource(R.drawable.switch_off);
					 
					 imageSwitch.setOnClickListener(new OnClickListener(){
		 
						@Override
						public void onClick(View v) {
							
							// Flips the active flag on the same ConfigAppKml object held in
							// savedConfig, so the change is kept in memory at once and written to
							// storage only by savePreferences.
							if (savedKmlData.isActive()) {
								
								savedKmlData.setActive(false);
								
								imageSwitch.setImageResource(R.drawable.switch_off);
							}
								
							else {
								
								savedKmlData.setActive(true);
								
								imageSwitch.setImageResource(R.drawable.switch_on);
							}
						}
										 
					 });
				
				// Add all into interface

				 	relativeLayout.addView(relativeLayoutForCenterIcon);
				 
					relativeLayout.addView(title);
					 
					relativeLayout.addView(imageSwitch);
					 
					layout_kmls.addView(relativeLayout);
			  } catch (Exception ex) {
				ex.printStackTrace();
			  }
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sets the title to the name whose language code equals the code for the pending language. If
	 * several match, the last one wins; if none match, the text is left as it was.
	 */
	public void changeLanguageOfKmlTitle(ConfigAppKml savedKmlData, TextView title){
		
		for(LanguageName languageValuesOfName : savedKmlData.getNames()) {
			
			if (languageValuesOfName.getLanguage().equals(
					Configuration.codeForActualLanguage(idioma_es)))
					{
						title.setText(languageValuesOfName.getName());
					 
					}
		}
	}
	
	private void updateFlags(){
		
		
		// The selected language label is white (255, 255, 255) and the other grey (186, 186, 186).
		if(idioma_es){
			textIdioma_en.setTextColor(Color.rgb(186, 186, 186));
			textIdioma_es.setTextColor(Color.rgb(255, 255, 255));
		}
		else{
			textIdioma_es.setTextColor(Color.rgb(186, 186, 186));
			textIdioma_en.setTextColor(Color.rgb(255, 255, 255));
		}
	}
	
	private void updateLanguage(){
		((TextView)this.lay.findViewById(R.id.title)).setText(Language.getString("configuracion.titulo"));
		((TextView)this.lay.findViewById(R.id.sel_idioma)).setText(Language.getString("configuracion.selecciona_idioma"));
		((TextView)this.lay.findViewById(R.id.sel_categorias)).setText(Language.getString("configuracion.selecciona_categorias"));
		((TextView)this.lay.findViewById(R.id.cat_emt)).setText(Language.getString("mode6"));
		((TextView)this.lay.findViewById(R.id.cat_metro)).setText(Language.getString("mode4"));
		((TextView)this.lay.findViewById(R.id.cat_ligero)).setText(Language.getString("mode10"));
		((TextView)this.lay.findViewById(R.id.cat_cercanias)).setText(Language.getString("mode5"));
		((TextView)this.lay.findViewById(R.id.cat_inter)).setText(Language.getString("mode8"));
		((TextView)this.lay.findViewById(R.id.cat_urbanos)).setText(Language.getString("mode9"));
		
		((TextView)this.lay.findViewById(R.id.sel_other_categories)).setText(Language.getString("configuracion.selecciona_other_categories"));
		
		// Labels are found by KML id plus 3000, so this depends on drawKmlsOptions having created
		// those rows. A KML whose row could not be drawn, such as one with a non-numeric id, has
		// no label to change.
		if (savedConfig.getConfigAppKmls() != null) {
			for(ConfigAppKml savedKmlData : savedConfig.getConfigAppKmls()) {
				
				int idOfLabelKml;
				try {
					idOfLabelKml = Integer.parseInt(savedKmlData.getId()) + increment_for_kml_labels;
				} catch (NumberFormatException e) {
					continue;
				}
				
				TextView title = (TextView) lay.findViewById(idOfLabelKml);
				
				if (title != null) changeLanguageOfKmlTitle(savedKmlData, title);
			}
		}
		
		((TextView)this.lay.findViewById(R.id.sel_oficinas)).setText(Language.getString("configuracion.selecciona_oficinas"));
		((TextView)this.lay.findViewById(R.id.cat_poi_offices_gestion)).setText(Language.getString("configuracion.pois_ofi_gestion"));
		((TextView)this.lay.findViewById(R.id.cat_poi_offices_infor)).setText(Language.getString("configuracion.pois_ofi_informacion"));
		((TextView)this.lay.findViewById(R.id.sel_recarga)).setText(Language.getString("configuracion.selecciona_recargas"));
		((TextView)this.lay.findViewById(R.id.cat_poi_estancos)).setText(Language.getString("configuracion.pois_estancos"));
		((TextView)this.lay.findViewById(R.id.cat_poi_cajeros)).setText(Language.getString("configuracion.pois_cajeros"));
		((TextView)this.lay.findViewById(R.id.sel_puntos)).setText(Language.getString("configuracion.selecciona_puntos"));
		((TextView)this.lay.findViewById(R.id.guardar_config)).setText(Language.getString("configuracion.guardar"));
		((TextView)this.lay.findViewById(R.id.cargando)).setText(Language.getString("cargando"));
		((TextView)this.lay.findViewById(R.id.sel_update)).setText(Language.getString("configuracion.selecciona_update"));
		((TextView)this.lay.findViewById(R.id.tv_update)).setText(Language.getString("configuracion.button_update"));
		((TextView)this.lay.findViewById(R.id.updateFull)).setText(Language.getString("actualizando"));
	}
	
	/**
	 * Runs the save off the UI thread. Each call starts a new SaveTask, as an AsyncTask instance
	 * can execute only once.
	 */
	private void guardar(){
		new SaveTask().execute();
	}
	
	private void updateAppData() {
		
		// Without a connection no task is started and only a short toast is shown.
		if(Configuration.isConnected(ctx))
			new UpdateAppDataTask().execute();
		else
			Toast.makeText(ctx, Language.getString("sin_conexion"), Toast.LENGTH_SHORT).show();
	}

	
	/**
	 * Guarda las preferencias en la memoria del movil
	 */
	private void savePreferences() {

		// Every key goes to the private "config" preferences file.
		SharedPreferences userDetails = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = userDetails.edit();

		// clear removes every key in the file first, so anything not written below is dropped on
		// each save.
		editor.clear();
		
		editor.putBoolean("idioma", Configuration.idioma_es);
		editor.putBoolean("cat_emt", Configuration.sw_emt);
		editor.putBoolean("cat_inter", Configuration.sw_inter);
		editor.putBoolean("cat_urbanos", Configuration.sw_urbanos);
		editor.putBoolean("cat_metro", Configuration.sw_metro);
		editor.putBoolean("cat_ligero", Configuration.sw_ligero);
		editor.putBoolean("cat_cercanias", Configuration.sw_cercanias);
		
		editor.putBoolean(Configuration.KEY_OFFICES_GESTION, Configuration.sw_offices_gestion);
		editor.putBoolean(Configuration.KEY_OFFICES_INFOR, Configuration.sw_offices_infor);
		editor.putBoolean(Configuration.KEY_ESTANCOS, Configuration.sw_estancos);
		editor.putBoolean(Configuration.KEY_CAJEROS, Configuration.sw_cajeros);
		
		// primera is stored as false on every save.
		editor.putInt("numPOIra", Configuration.maxCorePoints);
		editor.putBoolean("primera", false);
		// commit writes synchronously, which is acceptable here because SaveTask calls this method
		// from doInBackground.
		editor.commit();		
		
		// The KML option list, with the active flags changed by the row switches, is stored
		// separately through ConfigAppKmlsResponse.
		ConfigAppKmlsResponse.saveConfigAppKmls(ctx, savedConfig);
	}
	
	/**
	 * Copies the pending settings into Configuration and Language.actual on the UI thread,
	 * persists them and notifies the model manager in the background, then fires Save and hides
	 * the loading layout.
	 */
	private class SaveTask extends AsyncTask<Void, Void,Void>{
		
		public SaveTask() {
		}

		/**
		 * This runs on the UI thread before doInBackground, so Configuration already holds the
		 * edited values when savePreferences and configChange read them.
		 */
		@Override
		protected void onPreExecute() {
			// Cambiar el idioma
			if(idioma_es)
				Language.actual=Language.ES;
			else
				Language.actual=Language.EN;
			// The loading layout stays visible until onPostExecute hides it.
			layoutCargando.setVisibility(View.VISIBLE);
			// Copiar los cambios a la configuración
			Configuration.sw_emt = emt;
			Configuration.sw_inter = inter;
			Configuration.sw_urbanos = urbanos;
			Configuration.sw_metro = metro;
			Configuration.sw_ligero = ligero;
			Configuration.sw_cercanias = cercanias;
			
			Configuration.sw_offices_gestion = offices_gestion;
			Configuration.sw_offices_infor = offices_infor;
			Configuration.sw_estancos = estancos;
			Configuration.sw_cajeros = cajeros;
			Configuration.idioma_es = idioma_es;
			Configuration.maxCorePoints = maxPois;
			
			
		}
		@Override
		protected void onPostExecute(Void response) {
			// Save is fired before the loading layout is hidden, and is skipped if no listener is
			// set.
			if(Save != null) Save.onEvent(null);
			layoutCargando.setVisibility(View.INVISIBLE);
			
		}
		@Override
		protected Void doInBackground(Void... params) {
			
			// Preferences are written first, so storage already holds the new values when
			// configChange(ctx) is called.
			savePreferences();
			((MyModelManager) VisionCore.core.model).configChange(ctx);			
			
			return null;
		}
		
	};
	
	/**
	 * Shows the update layout, runs updateDatabase on the model manager in the background, and
	 * turns the returned code into a toast.
	 */
	private class UpdateAppDataTask extends AsyncTask<Void, Void, Integer> {
		
		public UpdateAppDataTask() {
		}
		
		@Override
		protected void onPreExecute() {
			
			layoutUpdate.setVisibility(View.VISIBLE);
			
		}

		@Override
		protected Integer doInBackground(Void... params) {
			
			// Starts as a failure, so a missing model manager or an exception also ends in the
			// failure toast.
			int isUpdateOk = MyModelManager.UPDATE_FAIL;
			
			try {
				
				MyModelManager modelManager
				 = (MyModelManager) VisionCore.core.model;
								
				if (modelManager != null) {
				
					// The flag is raised only around updateDatabase and lowered on return or in
					// the catch, so onClick can refuse a second update meanwhile.
					MainActivity.isUpdating = true;
					
					 isUpdateOk = modelManager.updateDatabase(ctx.getApplicationContext(), null);
					 
					 MainActivity.isUpdating = false;

					if(isUpdateOk == MyModelManager.UPDATE_OK){
						// The stored update dates are refreshed only when the update succeeded.
						UpdateUtils.refreshAppDataUpdateDate(ctx.getApplicationContext());
						
						UpdateUtils.refreshUpdateDialogDate(ctx.getApplicationContext());
						
						
					}
					
				}
				
			} catch (Exception exc) {
				
				MainActivity.isUpdating = false;
				
				exc.printStackTrace();
				
				isUpdateOk = MyModelManager.UPDATE_FAIL;
			}
			
			return isUpdateOk;
		}
		
		@Override
		protected void onPostExecute(Integer response) {
		
			// Any code other than the three checked here, including UPDATE_FAIL, gets the generic
			// failure toast.
			if(response == MyModelManager.UPDATE_OK){
				Toast.makeText(ctx, Language.getString("popupupdate.finish.update"), Toast.LENGTH_LONG).show();
				
				// FinishUpdate is called without a null check, so it must be assigned before an
				// update can finish with UPDATE_OK.
				FinishUpdate.onEvent(null);
			}else if(response == MyModelManager.UPDATE_NO_DATA_TO_UPDATE){
				Toast.makeText(ctx, Language.getString("popupupdate.datos.actualizados"), Toast.LENGTH_LONG).show();
				
			}else if(response == MyModelManager.UPDATE_NO_FREE_SPACE_TO_UPDATE){
				Toast.makeText(ctx, Language.getString("popupupdate.nospace.update"), Toast.LENGTH_LONG).show();
				
			}
			else {
				Toast.makeText(ctx, Language.getString("popupupdate.fail.update"), Toast.LENGTH_LONG).show();
				
			}
			
			// The update layout is hidden after every outcome.
			layoutUpdate.setVisibility(View.INVISIBLE);
		}
		
	}
}
