/*
 * Keeps the transport data behind the AR view and turns nearby stops of active modes into AR
 * points of interest. The data is a list of modes, each with its lines and stops, plus offices and
 * KML map layers, read from serialized .dat files in app storage with a bundled raw resource as
 * fallback. Most methods index modes by the position constants METRO to URBANOS_MUNI, so loadModes
 * has to run first; loadData fixes the order modes, lines, stops, parent load, favourites,
 * offices, KML layers. updateDatabase refreshes this from the web services: updateMode and
 * updateLine write each new file into a private temporary directory, and those files are moved
 * over the live ones only when no mode fails. Shared state includes the modes list, the offices
 * and KML layer lists, the stop-deletion bookkeeping that updateLine fills and updateMode drains,
 * and the favourite stop codes mirrored to SharedPreferences.
 */
package com.zenrilix.ctm.ar;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import com.ekito.simpleKML.model.Kml;
import com.belsanex.arcore.VisionCore;
import com.belsanex.arcore.model.VisionCategory;
import com.belsanex.arcore.model.VisionGeoPoi;
import com.belsanex.arcore.model.VisionImage;
import com.belsanex.arcore.model.VisionModelManager;
import com.zenrilix.ctm.config.Configuration;
import com.zenrilix.ctm.model.ConfigAppKml;
import com.zenrilix.ctm.model.ConfigAppKmlInMap;
import com.zenrilix.ctm.model.IncidentAffectation;
import com.zenrilix.ctm.model.Line;
import com.zenrilix.ctm.model.LineItinerary;
import com.zenrilix.ctm.model.Mode;
import com.zenrilix.ctm.model.Office;
import com.zenrilix.ctm.model.Stop;
import com.zenrilix.ctm.utils.UpdateUtils;
import com.zenrilix.ctm.utils.Util;
import com.zenrilix.ctm.ws.ConfigAppKmlsResponse;
import com.zenrilix.ctm.ws.IncidentsResponse;
import com.zenrilix.ctm.ws.LineItineraryResponse;
import com.zenrilix.ctm.ws.LinesResponse;
import com.zenrilix.ctm.ws.ModeResponse;
import com.zenrilix.ctm.ws.OfficesResponse;
import com.zenrilix.ctm.ws.StopsResponse;
import com.zenrilix.ctm.ws.WebServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MyModelManager extends VisionModelManager {

    /**
     * Result codes of updateDatabase and updateMode. UPDATE_FAIL is zero, and the update loops
     * stop at the first mode that returns it.
     */
    public static final int UPDATE_FAIL = 0;
    public static final int UPDATE_OK = 1;
    public static final int UPDATE_NO_DATA_TO_UPDATE = 2;
    public static final int UPDATE_NO_FREE_SPACE_TO_UPDATE = 3;

    /**
     * Mode codes that loadSaveModes keeps from the service's mode list; a mode with any other code
     * is dropped before modes.dat is written. The values are the same as the COD_ constants below.
     */
    private String[] availableModes= {"10","4","5","6","8","9"};
	
	/**
	 * Positions in the modes list, not service codes. The switches in configChange, loadModes,
	 * loadSaveModes and loadCategories treat the list index as one of these, so list order decides
	 * which preference key, icon and category a mode gets.
	 */
	public static final int METRO=0;
	public static final int EMT=1;
	public static final int CERCANIAS=2;
	public static final int METRO_LIGERO=3;
	public static final int INTERURBANOS=4;
	public static final int URBANOS_MUNI=5;
	
	/**
	 * Service codes of the modes. Only COD_URBANOS_MUNI is used in this class, written as the
	 * codMode of every stop fetched for the URBANOS_MUNI slot.
	 */
	public static final int COD_METRO=4;
	public static final int COD_EMT=6;
	public static final int COD_CERCANIAS=5;
	public static final int COD_METRO_LIGERO=10;
	public static final int COD_INTERURBANOS=8;
	public static final int COD_URBANOS_MUNI=9;

	/**
	 * Null until loadModes succeeds, and set to null again at the start of each loadModes call;
	 * every other method here dereferences it.
	 */
	public List<Mode> modes;
    /**
     * After loadOffices it holds only offices whose isActive() is true; updateOffices replaces it
     * with the service list as returned, without that filter.
     */
    public List<Office> offices = new ArrayList<Office>();
    /**
     * KML layers now in memory. A config of the line-with-POIs type gives two entries with the
     * same id, one with the line flag flipped, and the diff in
     * loadDataForKmlsInConfigOtherCategories matches and removes both together.
     */
    public List<ConfigAppKmlInMap> listKmlOtherCategoriesData = new ArrayList<ConfigAppKmlInMap>();

    private static final String UPDATE_TEMP_DIR = "update_crtm";

    /**
     * Stops that a refreshed line no longer lists. updateLine adds to it, updateMode resolves and
     * clears it after each mode, and updateDatabase clears it before a run.
     */
    public List<Stop> listStopsMarkedForDelete = new ArrayList<Stop>();
    /**
     * Maps a stop code to the codes of the refreshed lines that dropped it, joined and ended with
     * " - ", for example "L1 - L3 - "; kept in step with listStopsMarkedForDelete.
     */
    public HashMap<String, String> listCodLinesForStopToDelete = new HashMap<String, String>();

	/**
	 * Every read uses internal storage. Lines and stops are loaded after modes because both loops
	 * index modes by position, and the parent load runs once stops are in memory; KML layers load
	 * with isFirstLoad true, so every active layer is read.
	 */
	@Override
	public void loadData(Context ctx) {
		loadModes(ctx,true);
		loadLines(ctx,true);
		loadModeStops(ctx,true);
		super.loadData(ctx);
		loadFavoritos(ctx);
        loadOffices(ctx,true);
        loadDataForKmlsInConfigOtherCategories(ctx, true);
	}
	

	/**
	 * Reapplies the category switches from the "config" preferences, each defaulting to true, then
	 * loads whatever newly enabled modes still lack. Turning a mode off does not unload its lines
	 * or stops here; only the activo flag changes, which generateNearPois and the update loops
	 * honour.
	 */
	public void configChange(Context ctx) {
		SharedPreferences userDetails = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
		for (int i = 0; i < modes.size(); i++) {
			
			switch(i) {
				case METRO:
					modes.get(i).activo = userDetails.getBoolean("cat_metro", true);
					break;
				case EMT:
					modes.get(i).activo = userDetails.getBoolean("cat_emt", true);
					break;
				case CERCANIAS:
					modes.get(i).activo = userDetails.getBoolean("cat_cercanias", true);
					break;
				case METRO_LIGERO:
					modes.get(i).activo = userDetails.getBoolean("cat_ligero", true);
					break;
				case INTERURBANOS:
					modes.get(i).activo = userDetails.getBoolean("cat_inter", true);
					break;
				case URBANOS_MUNI:
					modes.get(i).activo = userDetails.getBoolean("cat_urbanos", true);
					if(modes.get(i).activo) {
						// Dropping the stops of URBANOS_MUNI when it is on makes loadModeStops
						// read them again, and that read picks the filtered or full stop file from
						// the INTERURBANOS switch as it stands now.
						modes.get(i).setPois(null);
					}
					break;
				default:
					break;
			}
			
		}
		// loadLines and loadModeStops skip any mode whose list is already set, so only modes
		// enabled since the last load read files here. The KML call passes false, so layers are
		// diffed against memory rather than reloaded.
		loadLines(ctx,true);
		loadModeStops(ctx,true);
        loadOffices(ctx,true);
        loadDataForKmlsInConfigOtherCategories(ctx, false);
	}
	
	/**
	 * Reads the serialized mode list from modes.dat, for example files dir + "/modes.dat" when
	 * internal is true, or the external files dir when false. The activo flag of each mode is then
	 * set from the preferences, so any value stored in the file is overwritten.
	 */
	@SuppressWarnings("unchecked")
	private void loadModes(Context ctx, boolean internal) {

		Date d=new Date();
		// Clearing first means a failed read leaves null, which sends the code on to the raw
		// resource fallback.
		modes = null;
		
		String fileName="modes";
		String path;
		
		if(internal) {
			path=ctx.getFilesDir().getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
		} else {
			path=ctx.getExternalFilesDir(null).getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
		}
		
		// A file in storage wins over the bundled raw resource, which is read when the file is
		// missing or can't be read. getIdentifier returns 0 when no resource has that name.
		if ((new File(path)).exists()) {
			try {
				FileInputStream saveFile = new FileInputStream(path);
				ObjectInputStream save = new ObjectInputStream(saveFile);
				modes = (List<Mode>) save.readObject();
				save.close();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		if (modes == null) {
			
			int id = ctx.getResources().getIdentifier(fileName.toLowerCase(), "raw", ctx.getPackageName());
			if (id > 0) {
				try {
					ObjectInputStream save = new ObjectInputStream(ctx.getResources().openRawResource(id));
					modes = (List<Mode>) save.readObject();
					save.close();
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		}
		// Same position-to-key mapping as configChange: slot 0 reads "cat_metro", slot 5
		// "cat_urbanos", and a missing key means the mode is on. Slots past URBANOS_MUNI keep
		// whatever activo the file gave them.
		SharedPreferences userDetails = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
		for (int i = 0; i < modes.size(); i++) {
			
			switch(i) {
				case METRO:
					modes.get(i).activo = userDetails.getBoolean("cat_metro", true);
					break;
				case EMT:
					modes.get(i).activo = userDetails.getBoolean("cat_emt", true);
					break;
				case CERCANIAS:
					modes.get(i).activo = userDetails.getBoolean("cat_cercanias", true);
					break;
				case METRO_LIGERO:
					modes.get(i).activo = userDetails.getBoolean("cat_ligero", true);
					break;
				case INTERURBANOS:
					modes.get(i).activo = userDetails.getBoolean("cat_inter", true);
					break;
				case URBANOS_MUNI:
					modes.get(i).activo = userDetails.getBoolean("cat_urbanos", true);
					break;
				default:
					break;
			}
			
		}
		Log.i("CTM:modos",modes.size()+" modos");
		Log.i("CTM:Tiempo modos",(new Date().getTime()-d.getTime())+" ms");
	}

	/**
	 * Reads each mode's line list from "mode_line_" + code, for code 8 the file mode_line_8.dat,
	 * falling back to the raw resource of the same name. A mode whose lines are set is skipped,
	 * and a mode where both reads fail keeps null lines and only gets an error log.
	 */
	@SuppressWarnings("unchecked")
	private void loadLines(Context ctx, boolean internal) {
		Date d=new Date();
		int lin=0;
		for (int i = 0; i < modes.size(); i++) {
			// INTERURBANOS lines are also loaded when only URBANOS_MUNI is on. The condition reads
			// the URBANOS_MUNI slot on every pass, so the list needs at least six entries.
			if ((modes.get(i).activo || (modes.get(URBANOS_MUNI).activo && i==INTERURBANOS)) && modes.get(i).getLines()==null) {
				
				List<Line> lines=null;
				String fileName = "mode_line_"+modes.get(i).getCode();
				String path;
				
				if(internal) {
					path=ctx.getFilesDir().getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
				} else {
					path=ctx.getExternalFilesDir(null).getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
				}
				
				if ((new File(path)).exists()) {
					try {
						FileInputStream saveFile = new FileInputStream(path);
						ObjectInputStream save = new ObjectInputStream(saveFile);
						lines = (List<Line>) save.readObject();
						save.close();
					} catch (Exception exc) {
						Log.i("CTM:lineas","Error cargando la línea de memoria interna: "+path);
						exc.printStackTrace();
					}
				}
				// A stored file that can't be read leaves the bundled copy to read.
				if (lines == null) {
					int id = ctx.getResources().getIdentifier(fileName.toLowerCase(), "raw", ctx.getPackageName());
					if (id > 0) {
						try {
							ObjectInputStream save = new ObjectInputStream(ctx.getResources().openRawResource(id));
							lines = (List<Line>) save.readObject();
							save.close();
						} catch (Exception exc) {
							Log.i("CTM:lineas","Error cargando la línea de raw: "+fileName.toLowerCase());
							exc.printStackTrace();
						}
					}
				}
				if(lines!= null) {
					modes.get(i).setLines(lines);
					Log.i("CTM:lineas",lines.size()+" lineas en "+modes.get(i).getName());
					lin=lin+lines.size();
				} else {
					Log.e("CTM:Load line",modes.get(i).getName());
				}
			}
		}
		Log.i("CTM:Total Lineas",lin+" lineas");
		Log.i("CTM:Tiempo Lineas",(new Date().getTime()-d.getTime())+" ms");
	}

	
	/**
	 * Reads the mode-wide stop list "stops_" + code for each active mode not yet loaded, with the
	 * raw resource as fallback. These lists, set as the mode's POIs, are what generateNearPois,
	 * getStops and findLinesByStop search.
	 */
	@SuppressWarnings("unchecked")
	private void loadModeStops(Context ctx, boolean internal) {

		Date d=new Date();
		int par=0;
		for (int i = 0; i < modes.size(); i++) {
			if (modes.get(i).activo && modes.get(i).getPois()==null) {
				
				List<Stop> stops=null;
				String fileName = "stops_"+modes.get(i).getCode();
				String path;
				
				if(internal) {
					path=ctx.getFilesDir().getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
				} else {
					path=ctx.getExternalFilesDir(null).getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
				}
				
				// With INTERURBANOS on, URBANOS_MUNI switches to the "filtered" list written by
				// saveUrbanosMuniFiltrado. The stored filtered file is looked for in the internal
				// files dir whatever internal says; when it is absent, only the raw resource name
				// gains the suffix, and only if such a resource exists.
				if(i==URBANOS_MUNI && modes.get(INTERURBANOS).activo) {
					String filteredPath = ctx.getFilesDir().getAbsolutePath()+"/"+fileName.toLowerCase()+"filtered.dat";
					if((new File(filteredPath)).exists()) {
						fileName=fileName+"filtered";
						path=filteredPath;
					} else {
						int id = ctx.getResources().getIdentifier(fileName.toLowerCase()+"filtered", "raw", ctx.getPackageName());
						if (id > 0) {
							fileName=fileName+"filtered";
						}
					}
				}

				if ((new File(path)).exists()) {
					try {
						FileInputStream saveFile = new FileInputStream(path);
						ObjectInputStream save = new ObjectInputStream(saveFile);
						stops = (List<Stop>) save.readObject();
						save.close();
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}
				// A stored file that can't be read leaves the bundled copy to read.
				if (stops == null) {
					int id = ctx.getResources().getIdentifier(fileName.toLowerCase(), "raw", ctx.getPackageName());
					if (id > 0) {
						try {
							ObjectInputStream save = new ObjectInputStream(ctx.getResources().openRawResource(id));
							stops = (List<Stop>) save.readObject();
							save.close();
						} catch (Exception exc) {
							exc.printStackTrace();
						}
					}
				}
				// With no copy to read, the mode has no stops.
				if (stops == null) stops = new ArrayList<Stop>();
				// An empty list is set rather than null, so the mode counts as loaded and later
				// calls do not retry it.
				modes.get(i).setPois(stops);
				Log.i("CTM:lineas",stops.size()+" paradas en "+modes.get(i).getName());
				par=par+stops.size();
			}
		}
		Log.i("CTM:Total Paradas",par+" paradas");
		Log.i("CTM:Tiempo Paradas",(new Date().getTime()-d.getTime())+" ms");
		
	}

    /**
     * Reads offices.dat, or the raw resource only when no stored file exists, and keeps the
     * offices whose isActive() is true. A stored file that exists but can't be read does not fall
     * back to the raw copy.
     */
    @SuppressWarnings("unchecked")
    private void loadOffices(Context ctx, boolean internal) {
        Date d=new Date();

        String fileName="offices";
        String path;


        if(internal) {
            path=ctx.getFilesDir().getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
        } else {
            path=ctx.getExternalFilesDir(null).getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
        }


        if ((new File(path)).exists()) {
            try {
                FileInputStream saveFile = new FileInputStream(path);
                ObjectInputStream save = new ObjectInputStream(saveFile);
                // clear() empties the old list object before a new one is assigned, so any caller
                // still holding the old reference sees it empty. If readObject then throws,
                // offices is left as the new empty list.
                offices.clear();
                offices = new ArrayList<Office>();
                List<Office> officesForfilter = (List<Office>) save.readObject();
                for (Office office : officesForfilter) {
                    if (office.isActive()) offices.add(office);
                }
                Log.i("CTM:Oficinas",offices.size()+"");
                save.close();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        } else {
            int id = ctx.getResources().getIdentifier(fileName.toLowerCase(), "raw", ctx.getPackageName());
            if (id > 0) {
                try {
                    ObjectInputStream save = new ObjectInputStream(ctx.getResources().openRawResource(id));
                    offices.clear();
                    offices = new ArrayList<Office>();
                    List<Office> officesForfilter = (List<Office>) save.readObject();
                    for (Office office : officesForfilter) {
                        if (office.isActive()) offices.add(office);
                    }
                    save.close();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }

        Log.i("CTM:Tiempo Total Offices",(new Date().getTime()-d.getTime())+" ms");
    }

    /**
     * On first load, every active KML is read. Later calls diff against memory: an entry now
     * inactive, or older than the stored one, is removed, and an active one not in memory is read.
     */
    private void loadDataForKmlsInConfigOtherCategories(Context ctx, boolean isFirstLoad) {
        // The stored config comes from ConfigAppKmlsResponse.readConfigAppKmls, which
        // saveKmlConfigData writes; this method never calls the web service.
        final ConfigAppKmlsResponse savedConfig = ConfigAppKmlsResponse.readConfigAppKmls(ctx);
        for (ConfigAppKml kmlData : savedConfig.getConfigAppKmls()) {
            try {
                if (isFirstLoad) {
                    if (kmlData.isActive()) {
                        readKmlOtherCategoryAndLoadInMemory(ctx, kmlData);
                    }
                } else {
                    // encontrado ends true only when an entry with this id is in memory and the
                    // stored copy is not newer, meaning the layer in memory is current and needs
                    // no read.
                    boolean encontrado = false;
                    // Scanned from the end, so removing an entry doesn't shift those still to scan.
                    for(int i = listKmlOtherCategoriesData.size() - 1; i >= 0; i --) {
                        final ConfigAppKmlInMap kmlInMemoryMapData = listKmlOtherCategoriesData.get(i);
                        if (kmlInMemoryMapData.getId().equals(kmlData.getId())) {
                            // A stored copy newer than the one in memory leaves the map like an
                            // inactive one, and is read again below.
                            boolean actualizado = kmlData.getUpdateDate().getTime() > kmlInMemoryMapData.getUpdateDate().getTime();
                            // Trace: stored update time 2000 ms, memory 1000 ms gives actualizado
                            // true and encontrado false, so the entry is removed and read again
                            // below; equal times give encontrado true and the entry stays unless
                            // the stored config marks it inactive.
                            encontrado = !actualizado;
                            if (!kmlData.isActive() || actualizado) {
                                listKmlOtherCategoriesData.remove(i);
                                if (kmlInMemoryMapData.isTypeLine()) {
                                    // Polylines and markers are cleared through a Handler on the
                                    // main looper, so the clean-up runs on the main thread even
                                    // when this method is called from another thread. Removal from
                                    // the list happens at once; the clean-up runs later.
                                    new Handler(ctx.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            kmlInMemoryMapData.cleanPolylines();
                                        }
                                    });
                                } else {
                                    new Handler(ctx.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            kmlInMemoryMapData.cleanMarkers();
                                        }
                                    });
                                }
                            }
                        }
                    }
                    // Also covers an active layer that appears in the stored config for the first
                    // time.
                    if (!encontrado && kmlData.isActive()) {
                        readKmlOtherCategoryAndLoadInMemory(ctx, kmlData);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A layer no longer in the stored config (removed on the server) leaves the map too.
        if (!isFirstLoad) {
            for (int i = listKmlOtherCategoriesData.size() - 1; i >= 0; i--) {
                final ConfigAppKmlInMap kmlInMemoryMapData = listKmlOtherCategoriesData.get(i);
                boolean stored = false;
                for (ConfigAppKml kmlData : savedConfig.getConfigAppKmls()) {
                    // Entries are compared by id only, so both in-memory entries of a
                    // line-with-POIs layer are kept while its config is stored.
                    stored = stored || kmlData.getId().equals(kmlInMemoryMapData.getId());
                }
                if (!stored) {
                    listKmlOtherCategoriesData.remove(i);
                    new Handler(ctx.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Both clean-ups run for a removed layer, whatever its type.
                            kmlInMemoryMapData.cleanPolylines();
                            kmlInMemoryMapData.cleanMarkers();
                        }
                    });
                }
            }
        }
    }

    /**
     * The KML is parsed once, and the same parsed object backs both entries of a line-with-POIs
     * layer; the second entry differs only by the flipped line flag, so one draws the line and the
     * other the points.
     */
    private void readKmlOtherCategoryAndLoadInMemory(Context ctx, ConfigAppKml kmlData) {
        Kml parsedKml = kmlData.parseKml(ctx);
        ConfigAppKmlInMap kmlMapData = new ConfigAppKmlInMap(kmlData,parsedKml, ctx);
        listKmlOtherCategoriesData.add(kmlMapData);
        if (kmlMapData.isTypeLineWithPois()){
            ConfigAppKmlInMap kmlMapDataToggled = new ConfigAppKmlInMap(kmlData,parsedKml, ctx);
            kmlMapDataToggled.setTypeLine(!kmlMapDataToggled.isTypeLine());
            listKmlOtherCategoriesData.add(kmlMapDataToggled);
        }
    }

    /**
     * Fetches the KML config list from the web service, downloads each layer's KML content, and
     * only then saves the config, so a stored config refers to layers already downloaded. A
     * failing download inside downloadKmlInfo is not checked here.
     */
    private void saveKmlConfigData(Context ctx) {
        ConfigAppKmlsResponse newConfig = WebServices.getAppKmls();
        for (ConfigAppKml newKmlData : newConfig.getConfigAppKmls()) {
            newKmlData.downloadKmlInfo(ctx);
        }
        ConfigAppKmlsResponse.saveConfigAppKmls(ctx,newConfig);
    }


    /********************************************************
     * UPDATE FUNCTIONS
     *******************************************************/

    /**
     * Procedure to update database:
     * 1) First, check if there is free space in device to update database
     * 2) Second, save all new files in temporal path TEMP
     * 3) Third, if there are no errors, move files from TEMP_PATH to normal PATH
     *
     * @param ctx
     * @param modosActualizar
     */
    public int updateDatabase(Context ctx, ArrayList<Integer> modosActualizar) {

        //Remove all .kml files now
        removeKmls(ctx);
        // Leftover stop bookkeeping from an earlier run is dropped before any mode is refreshed.
        listStopsMarkedForDelete.clear();
        listCodLinesForStopToDelete.clear();

        //Check if there is free space to update database
        if (getAvailableInternalMemorySize() >= MBYTES_FREE_FOR_MAKE_UPDATE * BYTES_FOR_MEGABYTE) {

            //Create the temporal path for update
            File tempFileSaveDir = ctx.getDir(UPDATE_TEMP_DIR, Context.MODE_PRIVATE);
            // getDir already creates the directory when it is missing; mkdirs is a second guard.
            if (!tempFileSaveDir.exists()) {
                tempFileSaveDir.mkdirs();
            }

            //Remove all files from temporal path (if there are)
            deleteAllFilesFromUpdateTemporaryPath(ctx);

            //Update offices
            updateOffices(ctx, true);

            // isUpdateOk stays UPDATE_OK unless a mode fails; thereAreDataToUpdate turns true once
            // any mode had changed lines.
            int isUpdateOk = UPDATE_OK;
            boolean thereAreDataToUpdate = false;
            // With null, every active mode is first asked whether anything changed since the
            // stored app data date. A non-null list holds mode positions that are refreshed
            // without that check, and that branch never returns UPDATE_NO_DATA_TO_UPDATE.
            if(modosActualizar == null) {
                for (int i = 0; i < modes.size(); i++) {

                    if (modes.get(i).activo) {
                        Log.i("CRTM", "Actualizacion - Modo activo para actualizar: " + modes.get(i).getName());

                        //Check first if there are data to update in this mode
                        Date dateForCheckUpdate = new Date(UpdateUtils.getAppDataUpdateDate(ctx));
                        // A response with at least one line means the mode changed since that
                        // date; an empty or null response skips the mode without counting as a
                        // failure.
                        LinesResponse res = WebServices.getLinesWithDateForCheckUpdate(modes.get(i).getCode(), null, null, null, dateForCheckUpdate);

                        if (res != null && res.getLines() != null && res.getLines().size() > 0) {
                            isUpdateOk = updateMode(ctx, i);
                            thereAreDataToUpdate = true;
                        }
                    }

                    // updateMode has already emptied the temporary directory when it fails, so
                    // nothing from this run reaches the live files.
                    if (isUpdateOk == UPDATE_FAIL) break;
                }
            } else {
                for (int j = 0 ; j < modosActualizar.size(); j ++) {
                    // Each value is an index into modes, such as INTERURBANOS, not a service code.
                    isUpdateOk = updateMode(ctx, modosActualizar.get(j));
                    if(isUpdateOk == UPDATE_FAIL) break;
                }

                //If there is no error, move all update files to the normal path
                if(isUpdateOk == UPDATE_OK) moveAllFilesFromUpdateTemporaryPathToNormalPath(ctx);

                // This branch returns before the no-data check below.
                return isUpdateOk;
            }


            // Trace: two active modes, both answering with no changed lines, leave
            // thereAreDataToUpdate false and isUpdateOk UPDATE_OK, so the result becomes
            // UPDATE_NO_DATA_TO_UPDATE and no files are moved.
            if(!thereAreDataToUpdate && isUpdateOk == UPDATE_OK) isUpdateOk = UPDATE_NO_DATA_TO_UPDATE;

            //If there is no error, move all update files to the normal path
            if(isUpdateOk == UPDATE_OK) moveAllFilesFromUpdateTemporaryPathToNormalPath(ctx);

            return isUpdateOk;

        } else {
            // Below the space threshold nothing is written; the KML files removed at the start
            // stay removed.
            return UPDATE_NO_FREE_SPACE_TO_UPDATE;
        }
    }

    /**
     * Deletes every file whose name ends in ".kml" at the top level of the external files
     * directory; subdirectories are not searched, and a failed delete only skips the log line.
     */
    public static void removeKmls(Context ctx) {
        File dir = ctx.getExternalFilesDir(null);
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.getName().endsWith(".kml")) {
                if (file.delete()) Log.i("CRTM", "FILE DELETED: " + file.getName());
            }
        }
    }

    /**
     * The update needs MBYTES_FREE_FOR_MAKE_UPDATE × BYTES_FOR_MEGABYTE = 20 × 1048576 =
     * 20,971,520 free bytes on the data partition.
     */
    private static final long BYTES_FOR_MEGABYTE = 1048576;// 1024 * 1024 = 1048576
    private static final long MBYTES_FREE_FOR_MAKE_UPDATE = 20;

    /**
     * @return available space for install files
     */
    public static long getAvailableInternalMemorySize() {

        //Get first the available space to install apps
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Free bytes are available blocks times block size: 5,000 blocks of 4096 bytes give
        // 20,480,000, just under the 20,971,520 an update needs, so updateDatabase would return
        // UPDATE_NO_FREE_SPACE_TO_UPDATE.
        long free_memory = availableBlocks * blockSize;

        Log.i("CRTM", formatSize(availableBlocks * blockSize));

        return free_memory;
    }

    /**
     * Divides by 1024 at most twice with integer truncation, then groups digits by three and
     * appends the unit with no space. Trace: 2,000,000,000 → 1,953,125 KB → 1907 MB → "1,907MB";
     * 5,000,000 → 4882 KB → "4MB"; 512 → "512" with no unit.
     */
    public static String formatSize(long size) {

        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Commas go in from the right every three digits: "1234567" gets a comma at offset 4, then
        // at 1, giving "1,234,567"; four or fewer digits get at most one.
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * Uses the same lowercased name plus ".dat" as the live files, so moving a file into the files
     * dir keeps the name the loaders look for.
     */
    private static String getUpdateTemporaryPathForFile(Context ctx, String fileName) {
        File tempFileSaveDir = ctx.getDir(UPDATE_TEMP_DIR, Context.MODE_PRIVATE);

        return tempFileSaveDir.getAbsolutePath()+File.separator+fileName.toLowerCase()+".dat";
    }

    /**
     * Renames each entry of the temporary directory into the internal files dir under its own
     * name. A failed rename is only logged, and the remaining files are still moved, so live data
     * can end up partly updated.
     */
    private static void moveAllFilesFromUpdateTemporaryPathToNormalPath(Context ctx) {
        File tempFileSaveDir = ctx.getDir(UPDATE_TEMP_DIR, Context.MODE_PRIVATE);

        File interalStorageDir = ctx.getFilesDir();

        // Get a list of all entries in the directory
        if (tempFileSaveDir.isDirectory()) {
            String[] children = tempFileSaveDir.list();
            for (int i=0; i < children.length; i++) {
                File tempFile = new File(tempFileSaveDir,children[i]);
                File normalFile = new File(interalStorageDir,children[i]);

                if(tempFile.renameTo(normalFile)) {
                    Log.i("CRTM","Actualizacion - Archivo movido: "+ children[i]);
                } else {
                    Log.i("CRTM","Actualizacion - Fallo moviendo archivo: "+ children[i]);
                }
            }
        }

    }

    /**
     * Deletes the top-level entries of the temporary directory; the directory itself stays.
     */
    private static void deleteAllFilesFromUpdateTemporaryPath(Context ctx) {

        //Get the temporal path for update
        File tempFileSaveDir = ctx.getDir(UPDATE_TEMP_DIR, Context.MODE_PRIVATE);

        // Get a list of all entries in the directory
        if (tempFileSaveDir.isDirectory()) {
            String[] children = tempFileSaveDir.list();
            for (int i=0; i < children.length; i++) {
                new File(tempFileSaveDir, children[i]).delete();
            }
        }
    }

    /**
     * A null response changes nothing. Otherwise the in-memory list is replaced at once, before
     * any file is written, and with internal true the file goes to the temporary directory to be
     * moved with the rest. A write failure is only logged and does not fail the update.
     */
    private void updateOffices(Context ctx, boolean internal) {
        Log.i("CRTM", "Actualizacion - Oficinas");
        OfficesResponse res = WebServices.getOffices();

        if(res != null) {
            offices = res.getOffices();

            String fileName = "offices";
            String path;

            if (internal) {
                path=getUpdateTemporaryPathForFile(ctx, fileName);
            } else {
                path = ctx.getExternalFilesDir(null).getAbsolutePath() + "/" + fileName.toLowerCase() + ".dat";
            }

            //In case there is already a file with the same name, delete it
            if ((new File(path)).exists()) (new File(path)).delete();

            try {
                FileOutputStream saveFile = new FileOutputStream(path);
                ObjectOutputStream save = new ObjectOutputStream(saveFile);
                save.writeObject(offices);
                save.close();
                Log.i("CRTM", "Actualizacion - oficinas actualizadas " + offices.size());
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

	/**
	 * Refreshes one mode by position: fetches its full line list, refetches stops and itineraries
	 * through updateLine for each line that is new or has a later update date, rebuilds the mode's
	 * stop list, resolves stops that refreshed lines dropped, and writes the stops and lines files
	 * to the temporary directory. Any failure or exception empties that directory and returns
	 * UPDATE_FAIL; with no changed line nothing is written and UPDATE_OK is returned.
	 */
	public int updateMode(Context ctx,int pos) {

        try {

            Mode mode = modes.get(pos);
            int isUpdateOk = UPDATE_OK;

            Log.i("CRTM", "Actualizacion - ACTUALIZANDO MODO con cambios " + mode.getName());

            int actualizadas = 0;

            LinesResponse res = WebServices.getLines(mode.getCode(), null, null, null);

            if (res != null) {

                List<Line> changed = res.getLines();
                List<Line> lines = mode.getLines();

                for (int lineIndex = 0; lineIndex < changed.size(); lineIndex++) {

                    Boolean encontrada = false, actualizar = false;
                    int j = 0;

                    //Update the change lines
                    for (j = 0; j < lines.size(); j++) {
                        if (lines.get(j).getCodLine().equals(changed.get(lineIndex).getCodLine())) {
                            encontrada = true;
                            // Both dates are parsed with Util.getDateFormatForLinesAndTimes();
                            // only a strictly later date triggers a refetch, and a date that fails
                            // to parse throws into the catch below, failing the mode.
                            String antigua = lines.get(j).getUpdateDate();
                            String nueva = changed.get(lineIndex).getUpdateDate();
                            DateFormat df = new SimpleDateFormat(Util.getDateFormatForLinesAndTimes());
                            Date d_nueva = df.parse(nueva);
                            Date d_antigua = df.parse(antigua);
                            if (d_nueva.getTime() > d_antigua.getTime()) actualizar = true;
                            break;
                        }
                    }
                    // A line unknown in memory is always fetched. j is pointed at the last memory
                    // line only to have an argument: updateLine compares line codes and skips the
                    // stop diff when they differ.
                    if (encontrada == false) {
                        actualizar = true;
                        j = lines.size() - 1; //Asigna una posicion cualquiera, que luego na se va a liar
                    }

                    if (actualizar) {
                        // A line whose stops or itinerary can't be fetched or written fails the
                        // whole mode, not just that line.
                        if (!updateLine(ctx, changed, lineIndex, pos, mode.getLines().get(j))) {
                            deleteAllFilesFromUpdateTemporaryPath(ctx);
                            return UPDATE_FAIL;
                        }

                        actualizadas++;
                    }
                }

                if (actualizadas > 0) {


                    //Update the POIs
                    List<Stop> pois = new ArrayList<>();
                    // Only lines refetched by updateLine carry stops here; unchanged lines in the
                    // response have none and add nothing, so pois holds just the stops of changed
                    // lines.
                    for (int n = 0; n < changed.size(); n++) {
                        if (changed.get(n).getStops() != null)
                            pois.addAll(changed.get(n).getStops());
                    }
                    // After the sort, a stop equal in code to its neighbour is removed and s steps
                    // back to compare the same slot again: codes A, A, B give A, B. Duplicates are
                    // only caught when equal codes end up adjacent, which depends on Stop's
                    // ordering.
                    Collections.sort(pois);
                    for (int s = 0; s < pois.size() - 1; s++) {
                        if (pois.get(s).getCodStop().equals(pois.get(s + 1).getCodStop())) {
                            pois.remove(s + 1);
                            s--;
                        }
                    }

                    // From here the mode's lines are the full response list; unchanged lines in it
                    // have no stops set.
                    modes.get(pos).setLines(changed);

                    // newStops and actualStops are the same list object, so each match is removed
                    // and its fresh copy appended to the list being searched. Trace: memory [X,
                    // Y], pois [Y', Z] → Y removed and Y' appended, giving [X, Y']; Z not found
                    // and appended, giving [X, Y', Z].
                    List<Stop> newStops = modes.get(pos).getPois();

                    for (int n = 0; n < pois.size(); n++) {
                        List<Stop> actualStops = modes.get(pos).getPois();
                        boolean stopEncontrada = false;
                        for (int s = 0; s < actualStops.size(); s++) {
                            if (actualStops.get(s).getCodStop().equals(pois.get(n).getCodStop())) {
                                stopEncontrada = true;
                                newStops.remove(s);
                                newStops.add(pois.get(n));
                                break;
                            }
                        }
                        if (!stopEncontrada) newStops.add(pois.get(n));
                    }

                    modes.get(pos).setPois(newStops);


                    List<Stop> listStopsToDelete = new ArrayList<>();
                    List<Stop> listStopsToReplace = new ArrayList<>();

                    // A marked stop with two or more line codes is kept, only losing the codes of
                    // lines that dropped it, when any of its lines was not refetched or still
                    // lists it after refetching. A stop with one line code, or none, is deleted
                    // outright.
                    for(Stop stopMarkForDelete : listStopsMarkedForDelete) {
                        if (stopMarkForDelete.getCodLines() != null && stopMarkForDelete.getCodLines().size() > 1) {

                            boolean removeFromFinalDeleteList = false;
                            for (String codLineInStopForDelete : stopMarkForDelete.getCodLines()) {
                                //check if some of these codlines is a line that has been updated, but the stop is still exists
                                // Lines of the response that were not refetched have no stops, and
                                // count as not updated.
                                boolean isThisCodLineUpdated = false;
                                // Breaking the label leaves the search over changed lines as soon
                                // as one refetched line still lists the stop.
                                modifiedLinesCheck:
                                for (Line updatedLine : changed) {
                                    if (codLineInStopForDelete.equalsIgnoreCase(updatedLine.getCodLine()) && updatedLine.getStops() != null) {
                                        isThisCodLineUpdated = true;
                                        for (Stop updatedStop : updatedLine.getStops()) {
                                            if (updatedStop.getCodStop().equalsIgnoreCase(stopMarkForDelete.getCodStop())) {
                                                Log.i("CRTM", " Actualizacion - Encontrada línea actualizada que todavía tiene la parada, no borrar: " + stopMarkForDelete.getCodStop());
                                                removeFromFinalDeleteList = true;
                                                break modifiedLinesCheck;
                                            }
                                        }
                                    }
                                    if (removeFromFinalDeleteList) break;
                                }

                                //check if some of these codlines is a line hasn't been updated
                                if (!isThisCodLineUpdated) {
                                    Log.i("CRTM", "Actualizacion - Encontrada línea sin actualizar que todavía tiene la parada, no borrar: " + stopMarkForDelete.getCodStop());
                                    removeFromFinalDeleteList = true;
                                }
                                if (removeFromFinalDeleteList) break;
                            }

                            if (removeFromFinalDeleteList) {
                                //Mark stops to only update codlines
                                listStopsToReplace.add(stopMarkForDelete);
                            } else {
                                //Mark stops to delete
                                listStopsToDelete.add(stopMarkForDelete);
                            }
                        }
                        else {
                            // Reached when the stop has at most one line code, so the line that
                            // dropped it was its only line.
                            Log.i("CRTM", "Actualizacion -  Es la única parada de la línea, si borrar: " + stopMarkForDelete.getCodStop());
                            //Mark stops to delete
                            listStopsToDelete.add(stopMarkForDelete);
                        }
                    }

                    //Delete or update stops
                    Log.i("CRTM","Actualizacion -  Total de paradas actuales del modo: "+ modes.get(pos).getPois().size());

                    // The iterator's remove lets stops be deleted from the mode's list while it is
                    // being walked.
                    Iterator<Stop> stopIterator = modes.get(pos).getPois().iterator();
                    while (stopIterator.hasNext()) {
                        Stop actualStopInMemory = stopIterator.next();

                        //Replace codLines for given stops
                        for (Stop stopToReplace : listStopsToReplace) {
                            if (actualStopInMemory.getCodStop().equalsIgnoreCase(stopToReplace.getCodStop())) {
                                Log.i("CRTM", "Actualizacion - Actualizando CodLines para parada con codStop: " + actualStopInMemory.getCodStop() + "and codLines: " + actualStopInMemory.getCodLines());
                                Iterator<String> codLinesIterator = actualStopInMemory.getCodLines().iterator();
                                while(codLinesIterator.hasNext()) {
                                    String actualCodLine = codLinesIterator.next();
                                    // The value is the " - "-joined text built in updateLine, for
                                    // example "L1 - L3 - ". Membership is tested against its whole
                                    // codes, so "L1" does not match "L10".
                                    String codLinesToDelete = listCodLinesForStopToDelete.get(stopToReplace.getCodStop());
                                    if (Arrays.asList(codLinesToDelete.split(" - ")).contains(actualCodLine)){
                                        codLinesIterator.remove();
                                    }
                                }
                                Log.i("CRTM", "Actualizacion - Terminada actualizacion CodLines para parada con codStop: " + actualStopInMemory.getCodStop() + "and codLinesNew: " + actualStopInMemory.getCodLines());
                            }
                        }
                        //Delete given stops
                        for (Stop stopToDelete : listStopsToDelete) {
                            if (actualStopInMemory.getCodStop().equalsIgnoreCase(stopToDelete.getCodStop())) {
                                Log.i("CRTM", "Actualizacion - Borrando parada con codStop: " + stopToDelete.getCodStop());
                                // The deleted stop is also dropped from the favourites, which are
                                // committed to SharedPreferences at once rather than through the
                                // temporary directory, so this holds even if a later mode fails.
                                removeFavorito(stopToDelete.getCodStop(), ctx);
                                stopIterator.remove();
                            }
                        }
                    }

                    Log.i("CRTM","Actualizacion -  Total de paradas del modo, tras eliminar las que desaparecen: "+ modes.get(pos).getPois().size());

                    // Cleared per mode, so the next mode in the same run starts with no marked
                    // stops.
                    listStopsMarkedForDelete.clear();
                    listCodLinesForStopToDelete.clear();

                    //Save the stops
                    String fileName = "stops_" + modes.get(pos).getCode();
                    String path = getUpdateTemporaryPathForFile(ctx, fileName);

                    FileOutputStream saveFile = new FileOutputStream(path);
                    ObjectOutputStream save = new ObjectOutputStream(saveFile);
                    save.writeObject(modes.get(pos).getPois());
                    save.close();
                    Log.i("CRTM", "Actualizacion - Guardando archivo stops: " + fileName);

                    //Save the lines
                    fileName = "mode_line_" + modes.get(pos).getCode();
                    path = getUpdateTemporaryPathForFile(ctx, fileName);

                    FileOutputStream linesSaveFile = new FileOutputStream(path);
                    ObjectOutputStream linesSave = new ObjectOutputStream(linesSaveFile);
                    linesSave.writeObject(changed);
                    linesSave.close();
                    Log.i("CRTM", "Actualizacion - Guardando archivo lines: " + fileName);

                    // The filtered list is built from the in-memory URBANOS_MUNI stops after the
                    // full list was written above, so the full file keeps every stop while the
                    // in-memory list loses the ones also in INTERURBANOS.
                    if(pos == URBANOS_MUNI) {
                        Log.i("CTM", "Actualizacion - Save Urbanos Municipios filtrado");
                        if(!saveUrbanosMuniFiltrado(ctx, true)) {
                            deleteAllFilesFromUpdateTemporaryPath(ctx);
                            return UPDATE_FAIL;
                        }
                    }

                    Log.i("CRTM", "Actualizacion - MODO ACTUALIZADO "+modes.get(pos).getName()+"Lineas actualizadas: "+actualizadas);
                }

            } else {
                deleteAllFilesFromUpdateTemporaryPath(ctx);
                return UPDATE_FAIL;
            }

            return isUpdateOk;

        } catch (Exception e) {
            Log.i("CRTM", "Actualizacion - Fallo actualizando modo "+modes.get(pos).getName());
            deleteAllFilesFromUpdateTemporaryPath(ctx);
            e.printStackTrace();
            return UPDATE_FAIL;
        }
	}

	/**
	 * Refetches the stops of one line, marks stops that the line no longer lists, writes the
	 * line's stop file and its itinerary to the temporary directory, and returns true only if both
	 * writes succeed and the line then reports non-null itineraries. A null stops response returns
	 * false with nothing written.
	 */
	private Boolean updateLine(Context ctx, List<Line> lines, int pos, int posMode, Line lineInMemory) {

		StopsResponse res = WebServices.getStops(lines.get(pos).getCodMode(), lines.get(pos).getCodLine(), null, null);
		
		Log.i("CRTM", "Actualizacion - Linea para actualizar: "+lines.get(pos).getCodLine());
		
		if (res != null) {

			List<Stop> stops = res.getStops();

			// Stops fetched for the URBANOS_MUNI slot get COD_URBANOS_MUNI as their mode code,
			// whatever the service sent.
			if (posMode == URBANOS_MUNI)
				for (int i = 0; i < stops.size(); i++) stops.get(i).setCodMode("" + COD_URBANOS_MUNI);

			lines.get(pos).setStops(stops);

            //Check if there are any POI that wont be in the line

            Line changedLine = lines.get(pos);
            if (changedLine.getCodLine().equalsIgnoreCase(lineInMemory.getCodLine())) {
                // The comparison uses the live per-line file in the internal files dir, not the
                // temporary copy, so it sees the data from before this run; with no file or raw
                // resource it gets null and marks nothing.
                List<Stop> actualStopsForThisLine = getStopsForLine(ctx, lineInMemory);
                if (actualStopsForThisLine != null) {

                    for (Stop stopInMemory : actualStopsForThisLine) {

                        // A stop is marked when no stop of the refreshed line has the same code,
                        // compared without regard to case.
                        boolean markForDelete = true;
                        for (Stop stopChanged : changedLine.getStops()) {
                            if (stopChanged.getCodStop().equalsIgnoreCase(stopInMemory.getCodStop())) {
                                markForDelete = false;
                            }
                        }

                        if (markForDelete) {
                            boolean existsInMarkedForDeleteList = false;
                            // A stop already marked by an earlier line gets this line's code
                            // appended. Trace: stop S dropped by L1 and then L3 ends as "L1 - "
                            // and then "L1 - L3 - ".
                            for (Stop stopForDelete : listStopsMarkedForDelete) {
                                if (stopInMemory.getCodStop().equalsIgnoreCase(stopForDelete.getCodStop())) {
                                    existsInMarkedForDeleteList = true;
                                    String codLines = listCodLinesForStopToDelete.get(stopInMemory.getCodStop());
                                    codLines = codLines + changedLine.getCodLine() + " - ";
                                    listCodLinesForStopToDelete.put(stopInMemory.getCodStop(),codLines);
                                }
                            }

                            if(!existsInMarkedForDeleteList) {
                                Log.i("CRTM", "Actualizacion - Añade parada para revisar si debe ser borrada con CodStop: " + stopInMemory.getCodStop() + "and CodLines: " + stopInMemory.getCodLines());
                                listStopsMarkedForDelete.add(stopInMemory);
                                listCodLinesForStopToDelete.put(stopInMemory.getCodStop(), changedLine.getCodLine() + " - ");
                            }
                        }
                    }
                }
            }

			// Dashes in the line code become underscores: mode code 4 and line code 4-1 give
			// mode_line_4_stops_4_1, lowercased when the path is built.
			String fileName = "mode_line_" + lines.get(pos).getCodMode() + "_stops_"+ lines.get(pos).getCodLine().replace("-", "_");
			Log.i("CRTM", "Actualizacion - Guardando archivo linea paradas: " + fileName);
			String path = getUpdateTemporaryPathForFile(ctx, fileName);
			if ((new File(path)).exists()) (new File(path)).delete();
			try {
				FileOutputStream saveFile = new FileOutputStream(path);
				ObjectOutputStream save = new ObjectOutputStream(saveFile);
				save.writeObject(stops);
				save.close();
			} catch (Exception exc) {
				exc.printStackTrace();
                Log.i("CRTM", "Actualizacion - Fallo guardando archivo: " + fileName);
				return false;
			}
			
			if (saveItinerary(ctx, true, lines, pos)) {
				if (lines.get(pos).getItineraries(ctx) != null) {
					return true;
				}
			}
		} else {
			// A null stops response fails the line, and through it the whole mode.
			return false;
		}
		return false;
	}

	/**
	 * Fetches the itineraries of one line, sets the list on the line, and writes the whole
	 * response to "line_iti_" + line code with dashes as underscores. With internal true the file
	 * goes to the update temporary directory, otherwise to the external files dir. Returns false
	 * on a null response or a failed write.
	 */
	private Boolean saveItinerary(Context ctx, boolean internal, List<Line> lines, int j) {
		LineItineraryResponse res = WebServices.getItineraries(lines.get(j).getCodLine());
		
		if (res != null) {
			List<LineItinerary> itineraries = res.getItineraries();
			lines.get(j).setItineraries(itineraries);
			String fileName = "line_iti_" + lines.get(j).getCodLine().replace("-", "_");
			Log.i("CRTM", "Actualizacion - Guardando archivo itinerario: " + fileName);
			String path;
			if(internal) {
				path=getUpdateTemporaryPathForFile(ctx, fileName);
			} else {
				path=ctx.getExternalFilesDir(null).getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
			}
			if ((new File(path)).exists()) (new File(path)).delete();
			try {
				FileOutputStream saveFile = new FileOutputStream(path);
				ObjectOutputStream save = new ObjectOutputStream(saveFile);
				// The file holds the LineItineraryResponse itself, not the list set on the line,
				// so a reader of this file gets the response type back.
				save.writeObject(res);
				save.close();
			} catch (Exception exc) {
				exc.printStackTrace();
                Log.i("CRTM", "Actualizacion - Fallo guardando archivo: " + fileName);
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

    /**
     * Reads a line's stops from the live internal file, or from the raw resource only when no
     * stored file exists. Returns null when neither exists or the read fails.
     */
    @SuppressWarnings("unchecked")
    private List<Stop> getStopsForLine(Context ctx,Line lineInMemory) {

        List<Stop> stops=null;
        String fileName = "mode_line_"+lineInMemory.getCodMode()+"_stops_"+ lineInMemory.getCodLine().replace("-", "_");
        String path=ctx.getFilesDir().getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
        if ((new File(path)).exists()) {
            try {
                FileInputStream saveFile = new FileInputStream(path);
                ObjectInputStream save = new ObjectInputStream(saveFile);
                stops = (List<Stop>) save.readObject();
                save.close();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        } else {
            int id = ctx.getResources().getIdentifier(fileName.toLowerCase(), "raw", ctx.getPackageName());
            if (id > 0) {
                try {
                    ObjectInputStream save = new ObjectInputStream(ctx.getResources().openRawResource(id));
                    stops = (List<Stop>) save.readObject();
                    save.close();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }

        return stops;
    }

	/**
	 * Removes from the URBANOS_MUNI stop list every stop whose code is also an INTERURBANOS stop,
	 * then writes what is left as "stops_" + code + "filtered". The removal works on the in-memory
	 * list itself, not a copy. Returns false only when the write fails.
	 */
	private boolean saveUrbanosMuniFiltrado(Context ctx, boolean internal) {
		
		List<Stop> inter = modes.get(INTERURBANOS).getPois();
		List<Stop> muni = modes.get(URBANOS_MUNI).getPois();

		Log.i("CTM:Total Muni",muni.size()+" paradas");
		
		// i-- rechecks the slot that a removal shifted into. With INTERURBANOS off its stops are
		// not in memory, and there is nothing to filter against.
		for(int i=0;i<muni.size() && inter != null;i++) {
			for(int j=0;j<inter.size();j++) {
				if(muni.get(i).getCodStop().equals(inter.get(j).getCodStop())) {
					muni.remove(i);
					i--;
					break;
				}
			}
		}

		Log.i("CRTM", "Actualizacion - Total Muni: "+muni.size()+" paradas no en inter");
		
		// loadModeStops reads this name for URBANOS_MUNI whenever INTERURBANOS is on.
		String fileName = "stops_"+modes.get(URBANOS_MUNI).getCode()+"filtered";
		Log.i("CRTM", "Actualizacion - Guardando archivo: " + fileName);

        String path;
        if(internal) {
            path=getUpdateTemporaryPathForFile(ctx, fileName);
        } else {
            path=ctx.getExternalFilesDir(null).getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
        }
		if((new File(path)).exists()) (new File(path)).delete();
		try {
			FileOutputStream saveFile = new FileOutputStream(path);
			ObjectOutputStream save = new ObjectOutputStream(saveFile);
			save.writeObject(muni);
			save.close();
		} catch (Exception exc) {
            Log.i("CRTM", "Actualizacion - Fallo guardando archivo: " + fileName);
			exc.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Builds data copies from existing files and the web services, with every file path in the
	 * external files dir: modes, lines and per-line stops are read, mode stop lists are built and
	 * written, the filtered list is saved, offices are refetched, and the KML config is downloaded
	 * and stored.
	 */
	private void saveCache(Context ctx) {

		boolean internal=false;
		
		loadModes(ctx,internal);
		loadLines(ctx,internal);
		loadStops(ctx,internal);
		
		savePoisMode(ctx,internal);
		
		saveUrbanosMuniFiltrado(ctx,internal);

        updateOffices(ctx, internal);

        saveKmlConfigData(ctx);
	}
	
	
	/**
	 * Fetches the mode list, keeps only the codes in availableModes, writes modes.dat, and sets
	 * activo from the preferences. The file is written before activo is set, so its stored flags
	 * are the service's; loadModes overwrites them on every read anyway.
	 */
	private void loadSaveModes(Context ctx, boolean internal) {
		
		ModeResponse res = WebServices.getMode(null);
		modes = res.getModes();
		
		// A removal shifts the next mode into slot i, so i steps back to check it: codes 4, 7, 5
		// drop 7 and end as 4, 5.
		for (int i = 0; i < modes.size(); i++) {
			boolean encontrado = false;
			for(int j=0;j<availableModes.length;j++) {
				if(modes.get(i).getCode().equals(availableModes[j])) {
					encontrado = true;
					break;
				}
			}
			if(!encontrado) {
				modes.remove(i);
				i--;
			}
		}
		
		String fileName="modes";
		String path;
		
		if(internal) {
			path=ctx.getFilesDir().getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
		} else {
			path=ctx.getExternalFilesDir(null).getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
		}
		
		if ((new File(path)).exists()) {
			(new File(path)).delete();
		}
		try {
			FileOutputStream saveFile = new FileOutputStream(path);
			ObjectOutputStream save = new ObjectOutputStream(saveFile);
			save.writeObject(modes);
			save.close();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		
		// After filtering, the service's order decides which slot reads which preference key.
		SharedPreferences userDetails = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
		for (int i = 0; i < modes.size(); i++) {
			
			switch(i) {
				case METRO:
					modes.get(i).activo = userDetails.getBoolean("cat_metro", true);
					break;
				case EMT:
					modes.get(i).activo = userDetails.getBoolean("cat_emt", true);
					break;
				case CERCANIAS:
					modes.get(i).activo = userDetails.getBoolean("cat_cercanias", true);
					break;
				case METRO_LIGERO:
					modes.get(i).activo = userDetails.getBoolean("cat_ligero", true);
					break;
				case INTERURBANOS:
					modes.get(i).activo = userDetails.getBoolean("cat_inter", true);
					break;
				case URBANOS_MUNI:
					modes.get(i).activo = userDetails.getBoolean("cat_urbanos", true);
					break;
				default:
					break;
			}
			
		}
	}

	/**
	 * Fetches and writes each active mode's line list. A null response leaves an empty list in
	 * memory and the existing file untouched.
	 */
	private void loadSaveLines(Context ctx, boolean internal) {
		for (int i = 0; i < modes.size(); i++) {
			if (modes.get(i).activo) {
				LinesResponse res = WebServices.getLines(modes.get(i).getCode(), null, null, null);

                if (res != null) {
                    List<Line> lines = res.getLines();

                    modes.get(i).setLines(lines);
                    String fileName = "mode_line_" + modes.get(i).getCode();
                    String path;

                    if (internal) {
                        path = ctx.getFilesDir().getAbsolutePath() + "/" + fileName.toLowerCase() + ".dat";
                    } else {
                        path = ctx.getExternalFilesDir(null).getAbsolutePath() + "/" + fileName.toLowerCase() + ".dat";
                    }

                    if ((new File(path)).exists()) {
                        (new File(path)).delete();
                    }
                    try {
                        FileOutputStream saveFile = new FileOutputStream(path);
                        ObjectOutputStream save = new ObjectOutputStream(saveFile);
                        save.writeObject(lines);
                        save.close();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                } else {
                    List<Line> lines = new ArrayList<Line>();

                    //set empty list
                    modes.get(i).setLines(lines);
                    Log.e("CTM", "Error obteniendo lineas del modo " + modes.get(i).getName());
                }
			}
		}
	}


	/**
	 * Saves itineraries for the same modes loadLines loads: active ones, plus INTERURBANOS when
	 * URBANOS_MUNI is on. With internal true, saveItinerary writes into the update temporary
	 * directory, not the files dir.
	 */
	private void loadSaveItinerary(Context ctx, boolean internal) {
		for(int i=0;i<modes.size();i++) {
			if (modes.get(i).activo || (modes.get(URBANOS_MUNI).activo && i==INTERURBANOS)) {
				List<Line> lines = modes.get(i).getLines();
				for (int j = 0; j < lines.size(); j++) {
					Log.i("CTM:bajando itinerarios", modes.get(i).getCode()+" "+modes.get(i).getLines().get(j).getCodLine());
					saveItinerary(ctx, internal, lines, j);
				}
			}
		}
	}

	/**
	 * For each line of an active mode, fetches the itinerary when the line has none, then calls
	 * getKml on each itinerary with the internal flag; a line still without itineraries only gets
	 * an error log.
	 */
	private void saveKmlLines(Context ctx, boolean internal) {
		for(int i=0;i<modes.size();i++) {
			if (modes.get(i).activo) {
				for(int j=0;j<modes.get(i).getLines().size();j++) {
					if(modes.get(i).getLines().get(j).getItineraries(ctx) == null) {
						saveItinerary(ctx, internal, modes.get(i).getLines(), j);
					}
					if(modes.get(i).getLines().get(j).getItineraries(ctx) != null) {
						int size = modes.get(i).getLines().get(j).getItineraries(ctx).size();
						for(int m=0;m<size;m++) {
							modes.get(i).getLines().get(j).getItineraries(ctx).get(m).getKml(ctx, internal,true);
						}
					} else {
						Log.e("CTM","Error obteniendo itinerario de la linea "+modes.get(i).getLines().get(j).getCodLine());
					}
				}
			}
		}
	}

	/**
	 * Fetches the stops of every line of each active mode and writes one file per line, named as
	 * in updateLine with dashes as underscores. URBANOS_MUNI stops get COD_URBANOS_MUNI as their
	 * mode code.
	 */
	private void loadSaveStops(Context ctx, boolean internal) {
		for(int i=0;i<modes.size();i++) {
			if(modes.get(i).activo) {
				for(int j=0;j<modes.get(i).getLines().size();j++) {
					Log.i("CTM:bajando paradas", modes.get(i).getCode()+" "+modes.get(i).getLines().get(j).getCodLine());
					StopsResponse res=WebServices.getStops(modes.get(i).getCode(),modes.get(i).getLines().get(j).getCodLine(),null,null);
					
					List<Stop> stops = res.getStops();
					
					if(i==URBANOS_MUNI)
						for(int m=0;m<stops.size();m++) stops.get(m).setCodMode(""+COD_URBANOS_MUNI);
					
					modes.get(i).getLines().get(j).setStops(stops);
					
					String fileName = "mode_line_" + modes.get(i).getCode() + "_stops_"+ modes.get(i).getLines().get(j).getCodLine().replace("-", "_");
					String path;
					
					if(internal) {
						path=ctx.getFilesDir().getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
					} else {
						path=ctx.getExternalFilesDir(null).getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
					}
					
					if ((new File(path)).exists()) {
						(new File(path)).delete();
					}
					try {
						FileOutputStream saveFile = new FileOutputStream(path);
						ObjectOutputStream save = new ObjectOutputStream(saveFile);
						save.writeObject(stops);
						save.close();
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Reads each line's stop file into the line for active modes, or the raw resource only when no
	 * stored file exists. URBANOS_MUNI is skipped while INTERURBANOS is on.
	 */
	@SuppressWarnings("unchecked")
	private void loadStops(Context ctx, boolean internal) {
		Date d=new Date();
		int par2=0;
		for(int i=0;i<modes.size();i++) {
			if (modes.get(i).activo) {
				
				if(i==URBANOS_MUNI && modes.get(INTERURBANOS).activo) {
					continue;
				}
				
				Date d2=new Date();
				int par=0;
				for (int j = 0; j < modes.get(i).getLines().size(); j++) {
					List<Stop> stops=null;
					String fileName = "mode_line_"+modes.get(i).getCode()+"_stops_"+ modes.get(i).getLines().get(j).getCodLine().replace("-", "_");
					
					String path;
					
					if(internal) {
						path=ctx.getFilesDir().getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
					} else {
						path=ctx.getExternalFilesDir(null).getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
					}
					
					if ((new File(path)).exists()) {
						try {
							FileInputStream saveFile = new FileInputStream(path);
							ObjectInputStream save = new ObjectInputStream(saveFile);
							stops = (List<Stop>) save.readObject();
							save.close();
						} catch (Exception exc) {
							exc.printStackTrace();
						}
					} else {
						int id = ctx.getResources().getIdentifier(fileName.toLowerCase(), "raw", ctx.getPackageName());
						if (id > 0) {
							try {
								ObjectInputStream save = new ObjectInputStream(ctx.getResources().openRawResource(id));
								stops = (List<Stop>) save.readObject();
								save.close();
							} catch (Exception exc) {
								exc.printStackTrace();
							}
						}
					}					
					modes.get(i).getLines().get(j).setStops(stops);
					par=par+stops.size();
				}
				Log.i("CTM:Stops",par+" stops en "+modes.get(i).getName());
				Log.i("CTM:Tiempo Stops",(new Date().getTime()-d2.getTime())+" ms para "+modes.get(i).getName());
				par2=par2+par;
			}
		}
		Log.i("CTM:Total Stops",par2+" paradas");
		Log.i("CTM:Tiempo Total Stops",(new Date().getTime()-d.getTime())+" ms");
	}


	/**
	 * Fetches and writes the stops of the line at the given mode and line positions. Called from
	 * savePoisMode for lines that have no stops yet.
	 */
	private void saveLineStops(Context ctx,int mode,int line,boolean internal) {
		Log.i("CTM:bajando paradas", modes.get(mode).getCode()+" "+modes.get(mode).getLines().get(line).getCodLine());
		StopsResponse res=WebServices.getStops(modes.get(mode).getCode(),modes.get(mode).getLines().get(line).getCodLine(),null,null);
		
		List<Stop> stops = res.getStops();
		modes.get(mode).getLines().get(line).setStops(stops);
		String fileName = "mode_line_" + modes.get(mode).getCode() + "_stops_"+ modes.get(mode).getLines().get(line).getCodLine();
		String path;
		
		if(internal) {
			path=ctx.getFilesDir().getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
		} else {
			path=ctx.getExternalFilesDir(null).getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
		}
		
		if ((new File(path)).exists()) {
			(new File(path)).delete();
		}
		try {
			FileOutputStream saveFile = new FileOutputStream(path);
			ObjectOutputStream save = new ObjectOutputStream(saveFile);
			save.writeObject(stops);
			save.close();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Builds each active mode's stop list from the stops of its lines, fetching any line still
	 * without stops, then sorts, drops adjacent duplicate codes, sets the result as the mode's
	 * POIs and writes it as "stops_" + code. Trace: lines with stops [A, B] and [B, C] give [A, B,
	 * B, C] and then [A, B, C].
	 */
	private void savePoisMode(Context ctx,boolean internal) {
		for(int i=0;i<modes.size();i++) {
			if(modes.get(i).activo) {
				List<Stop> pois=new ArrayList<Stop>();
				for(int j=0;j<modes.get(i).getLines().size();j++) {
					if(modes.get(i).getLines().get(j).getStops() == null) {
						saveLineStops(ctx, i, j, internal);
					}
					pois.addAll(modes.get(i).getLines().get(j).getStops());
				}
				Collections.sort(pois);
				Log.i("CTM:Paradas","Inicialmente "+pois.size()+" en "+modes.get(i).getName());
				for(int j=0;j<pois.size()-1;j++) {
					if(pois.get(j).getCodStop().equals(pois.get(j+1).getCodStop())) {
						pois.remove(j+1);
						j--;
					}
				}
				Log.i("CTM:Paradas","Finalmente "+pois.size()+" en "+modes.get(i).getName());
				
				modes.get(i).setPois(pois);
				
				String fileName = "stops_"+modes.get(i).getCode();
				String path;
				
				if(internal) {
					path=ctx.getFilesDir().getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
				} else {
					path=ctx.getExternalFilesDir(null).getAbsolutePath()+"/"+fileName.toLowerCase()+".dat";
				}
				
				if ((new File(path)).exists()) {
					(new File(path)).delete();
				}
				try {
					FileOutputStream saveFile = new FileOutputStream(path);
					ObjectOutputStream save = new ObjectOutputStream(saveFile);
					save.writeObject(pois);
					save.close();
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns true unconditionally.
	 */
	@Override
	public boolean getLoadPoisContinouosly() {
		return true;
	}

	/**
	 * One category per mode position, filled by loadCategories; generateNearPois tags each POI
	 * with categories[i] for its mode, so loadCategories has to run first.
	 */
	VisionCategory[] categories;

	/**
	 * The url argument is not used. Each known position gets a category titled with the mode name,
	 * whose one image, named by a drawable-style string, serves as icon, selected and unselected
	 * icon. Each call adds new categories to VisionCore's list, and positions past URBANOS_MUNI
	 * stay null.
	 */
	@Override
	public void loadCategories(Context ctx, String url) {
		categories = new VisionCategory[modes.size()];
		for (int i = 0; i < categories.length; i++) {
			switch (i) {
			case METRO:
				VisionImage img = new VisionImage();
				img.setImageURL("icon_metro_ar");
				categories[i] = new VisionCategory();
				categories[i].setTitle(modes.get(i).getName());
				categories[i].setIcon(img);
				categories[i].setSelectedIcon(img);
				categories[i].setNoSelectedIcon(img);
				VisionCore.getCategories().add(categories[i]);
				break;
			
			case EMT:
				img = new VisionImage();
				img.setImageURL("icon_emt_ar");
				categories[i] = new VisionCategory();
				categories[i].setTitle(modes.get(i).getName());
				categories[i].setIcon(img);
				categories[i].setSelectedIcon(img);
				categories[i].setNoSelectedIcon(img);
				VisionCore.getCategories().add(categories[i]);
				break;
			
			case CERCANIAS:
				img = new VisionImage();
				img.setImageURL("icon_cercanias_ar");
				categories[i] = new VisionCategory();
				categories[i].setTitle(modes.get(i).getName());
				categories[i].setIcon(img);
				categories[i].setSelectedIcon(img);
				categories[i].setNoSelectedIcon(img);
				VisionCore.getCategories().add(categories[i]);
				break;
			
			case METRO_LIGERO:
				img = new VisionImage();
				img.setImageURL("icon_metro_ligero_ar");
				categories[i] = new VisionCategory();
				categories[i].setTitle(modes.get(i).getName());
				categories[i].setIcon(img);
				categories[i].setSelectedIcon(img);
				categories[i].setNoSelectedIcon(img);
				VisionCore.getCategories().add(categories[i]);
				break;
			
			case INTERURBANOS:
				img = new VisionImage();
				img.setImageURL("icon_interurbano_ar");
				categories[i] = new VisionCategory();
				categories[i].setTitle(modes.get(i).getName());
				categories[i].setIcon(img);
				categories[i].setSelectedIcon(img);
				categories[i].setNoSelectedIcon(img);
				VisionCore.getCategories().add(categories[i]);
				break;
			case URBANOS_MUNI:
				img = new VisionImage();
				img.setImageURL("icon_interurbano_otro_municipio_ar");
				categories[i] = new VisionCategory();
				categories[i].setTitle(modes.get(i).getName());
				categories[i].setIcon(img);
				categories[i].setSelectedIcon(img);
				categories[i].setNoSelectedIcon(img);
				VisionCore.getCategories().add(categories[i]);
				break;
			
			}
		}
		
		
	}

	@Override
	public void loadPois(Context ctx, String url, boolean update) {

        try {
            // loadingPois is true while POIs are rebuilt and reset in finally, even when
            // generation throws.
            loadingPois = true;

            generateNearPois();

            //Configuramos el click listener
            for (int i = 0; i < pois.size(); i++) {
                // This manager receives the click of every generated POI.
                pois.get(i).setVisionGeoPoiClickListener(this);
            }

            // updateNearestPois is inherited and only runs when the caller asks for an update.
            if (update) updateNearestPois(ctx);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            loadingPois = false;
        }
	}
	
	/**
	 * Collects stops of active modes within a radius that starts at 2000 m and doubles each pass
	 * (2000, 4000, 8000 ...) until at least Configuration.maxCorePoints are found, or every stop
	 * of the active modes when they hold fewer.
	 */
	private void generateNearPois() {
		VisionCore.core.model.getLocation();
		List<VisionGeoPoi> newPois = new ArrayList<VisionGeoPoi>();
		int limite = Configuration.maxCorePoints;
		int total = 0;
		for (Mode mode : modes) {
			if (mode.activo) total += mode.getPois().size();
		}
		// Trace: maxCorePoints 30 with 12 stops across active modes gives a limit of 12, so the
		// radius keeps doubling until all 12 are inside it; with no active stops the limit is 0,
		// the loop never runs and pois becomes an empty list.
		limite = Math.min(limite, total);
		int radio = 2000;
		while(newPois.size() < limite) {
			// Each pass starts from an empty list, so a stop is never counted twice across radii.
			newPois = new ArrayList<VisionGeoPoi>();
			//Obtenemos nuestra localización
			Location loc = VisionCore.core.model.getLocation();
			
			//Listas de paradas de cada modalidad (activa)
			for (int i = 0; i < modes.size(); i++) {
				if(modes.get(i).activo) {
					
					List<Stop> todos = modes.get(i).getPois();
					List<Stop> filtrado = new ArrayList<Stop>();
	
					for(int j=0;j<todos.size();j++) {
						float[] results = new float[3];
						// results[0] is the distance in metres, compared with the current radius.
						Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), todos.get(j).getLatitude(), todos.get(j).getLongitude(), results);
						if(results[0]<radio) {
							filtrado.add(todos.get(j));
						}
					}
					
					//Añadimos esas paradas como pois
					for(int j=0;j<filtrado.size();j++) {
						// The POI id is the stop code and its one category is the mode's.
						CTMGeoPoi poi = new CTMGeoPoi();
						poi.setId(filtrado.get(j).getCodStop());
						poi.setTitle(filtrado.get(j).getName());
						poi.setLatitude(filtrado.get(j).getLatitude());
						poi.setLongitude(filtrado.get(j).getLongitude());
						poi.getCategories().add(categories[i]);
						poi.setStop(filtrado.get(j));
						newPois.add(poi);
					}
				}
			}
			radio=radio*2;
		}
		pois=newPois;
	}

    /**
     * Fetches incidents for each active mode and keeps those whose line code is among the lines of
     * the mode with the incident's mode code. An incident whose mode code matches no mode is
     * checked against slot 0. A null response for any mode makes the whole result null.
     */
    public List<IncidentAffectation> getIncidents() {
        List<IncidentAffectation> temp = new ArrayList<IncidentAffectation>();
        for (int i = 0; i < modes.size(); i++) {
            if (modes.get(i).activo) {
                IncidentsResponse res = WebServices.getIncidents(modes.get(i).getCode());
                if (res == null)
                    return null;
                List<IncidentAffectation> inc = res.getIncidents();
                for (int j = 0; j < inc.size(); j++) {
                    IncidentAffectation incident = inc.get(j);
                    int mode = 0;
                    for (int k = 0; k < modes.size(); k++) {
                        if (modes.get(k).getCode().equals(incident.getCodMode())) {
                            mode = k;
                            break;
                        }
                    }
                    List<Line> lines = modes.get(mode).getLines();
                    for (Line line : lines) {
                        if (line.getCodLine().equals(incident.getCodLine())) {
                            temp.add(incident);
                            break;
                        }
                    }
                }
            }
        }
        return temp;
    }

    /**
     * Favourite stop codes in insertion order, stored in the "Favoritos" preferences as "Total"
     * and keys "Fav_0", "Fav_1" and onward.
     */
    private List<String> favoritos;
	
	/**
	 * Reads exactly Total entries; a missing key gives an empty string.
	 */
	public void loadFavoritos(Context ctx) {
		favoritos =new ArrayList<String>();
		SharedPreferences prefs = ctx.getSharedPreferences("Favoritos", Context.MODE_PRIVATE);
		int total = prefs.getInt("Total", 0);
		for(int i=0;i<total;i++) {
			favoritos.add(prefs.getString("Fav_"+i, ""));
		}
	}
	
	/**
	 * Writes Total and Fav_0 to Fav_(Total−1) and commits synchronously. Keys past the new total
	 * are not deleted but are never read: three favourites less one leave "Fav_2" stored with
	 * Total 2.
	 */
	public void saveFavoritos(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("Favoritos", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("Total", favoritos.size());
		for(int i=0;i<favoritos.size();i++) {
			editor.putString("Fav_"+i, favoritos.get(i));
		}
		editor.commit();
	}
	
	public List<String> getFavoritos() {
		// Returns a shallow copy, so a caller adding or removing codes does not change the stored
		// list.
		return (List<String>) ((ArrayList<String>)favoritos).clone();
	}
	public void setFavoritos(List<String> favoritos,Context ctx) {
		// The given list is copied, so later changes to it are not seen here.
		this.favoritos = new ArrayList<String>(favoritos);
		saveFavoritos(ctx);
	}
	
	public void addFavorito(String code,Context ctx) {
		// A code already present is not added again and nothing is saved.
		if(!isFavorito(code)) {
			favoritos.add(code);
			saveFavoritos(ctx);
		}
	}
	public void removeFavorito(String code,Context ctx) {
		if(isFavorito(code)) {
			// Removes the first equal entry and saves only when the code was present.
			favoritos.remove(code);
			saveFavoritos(ctx);
		}
	}
	
	/**
	 * Exact, case-sensitive comparison against each stored code.
	 */
	public Boolean isFavorito(String code) {
		for(int i=0;i<favoritos.size();i++) {
			if(favoritos.get(i).equals(code)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gathers the loaded stops of every mode, active or not. A mode that was off at start-up has
	 * none loaded.
	 */
	public List<Stop> getStops() {
		List<Stop> stops=new ArrayList<Stop>();
		for(Mode mode:modes) {
			if (mode.getPois() != null) stops.addAll(mode.getPois());
		}
    	return stops;
    }
	
    /**
     * Builds the full stop list on each call and returns the first stop with an equal code in mode
     * order, or null.
     */
    public Stop findStopByCod(String codStop) {
    	List<Stop> stopList=getStops();
    	for(Stop stop:stopList) {
    		if(stop.getCodStop().equals(codStop)) {
    			return stop;
    		}
    	}
    	return null;
    }
    
    /**
     * Returns the first line with this code in the order findLinesByStop gives, so a home-mode
     * line wins over one in another mode.
     */
    public Line findLineByCod(Stop stop,String codLine) {
    	List<Line> lineList=findLinesByStop(stop);
    	for(Line line:lineList) {
    		if(line.getCodLine().equals(codLine)) {
    			return line;
    		}
    	}
    	return null;
    }
    
    /**
     * The stop's home mode is the first active mode holding its code, or else its own mode. Lines
     * from that mode come first, then lines with the same codes from other modes that have lines
     * loaded.
     */
    public List<Line> findLinesByStop(Stop stop) {
    	int mode=-1;
    	for(int i=0;i<modes.size();i++) {
    		if(modes.get(i).activo) {
    			List<Stop> stops = modes.get(i).getPois();
    			for(int j=0;j<stops.size();j++) {
    				if(stop.getCodStop().equals(stops.get(j).getCodStop())) {
    					mode=i;
    					break;
    				}
    			}
    			if(mode>=0) {
    				break;
    			}
    		}
    	}
    	// A stop of a mode switched off since start: that mode's lines stay in memory.
    	for(int i=0;mode<0 && i<modes.size();i++) {
    		if(modes.get(i).getCode().equals(stop.getCodMode())) mode=i;
    	}
    	
    	// Trace: a stop with codes [L1, L2] whose home mode has L1 gets that L1 first; a second
    	// mode with L2 and L1 then adds both, so the result is [L1 home, L2, L1 other].
    	List<Line> todas = modes.get(mode).getLines();
    	List<String> codes = stop.getCodLines();
    	List<Line> lines=new ArrayList<Line>();
    	List<Integer> lineModes=new ArrayList<Integer>();
		for(int i=0;i<codes.size();i++) {
			for(int j=0;j<todas.size();j++) {
				if(codes.get(i).equals(todas.get(j).getCodLine())) {
					lines.add(todas.get(j));
					lineModes.add(mode);
					break;
				}
			}
		}
		
		
		for(int m=0;m<modes.size();m++) {
			if(m==mode) {
				continue;
			}
			
			List<Line> todas2 = modes.get(m).getLines();
			// Modes whose lines were never loaded are skipped.
			if(todas2 == null) {
				continue;
			}
			
	    	for(int i=0;i<codes.size();i++) {
				for(int j=0;j<todas2.size();j++) {
					if(codes.get(i).equals(todas2.get(j).getCodLine())) {
						lines.add(todas2.get(j));
						lineModes.add(m);
						break;
					}
				}
			}
		}
		
		
		return lines;
    }

}
