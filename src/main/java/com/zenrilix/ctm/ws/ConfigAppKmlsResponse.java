package com.zenrilix.ctm.ws;

import android.content.Context;
import android.util.Log;

import com.zenrilix.ctm.model.ConfigAppKml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the KML configuration list and persists it to a serialized file in app storage. The
 * bundled raw resource is the fallback.
 */
public class ConfigAppKmlsResponse implements Serializable{
	
	/**
	 * The fixed UID lets files written by other builds still load, provided the
	 * writeObject/readObject layout is unchanged.
	 */
	private static final long serialVersionUID = 4382586887949941249L;
	
	private List<ConfigAppKml> configAppKmls;

	public List<ConfigAppKml> getConfigAppKmls() {
		return configAppKmls;
	}

	public void setConfigAppKmls(List<ConfigAppKml> configAppKmls) {
		this.configAppKmls = configAppKmls;
	}
	
	/**
	 * The lower-cased base name is also the raw resource name used when no cached file exists.
	 */
	private static String fileName = "config_app_kmls_response";
	private static String fileNameExtension = ".dat";
	private static String fileNameComplete = fileName + fileNameExtension;
	
	/**
	 * configAppKmls must be non-null. Writes the count and then each item, and readObject mirrors
	 * this exactly.
	 */
	private void writeObject(java.io.ObjectOutputStream oos) throws IOException{
		oos.writeInt(this.configAppKmls.size());
		for(int i = 0; i < configAppKmls.size();i++){
			oos.writeObject(configAppKmls.get(i));
        }
	}
	
	/**
	 * Read implementado para hacer deserializable la clase
	 * @param ois
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException{
		int size = ois.readInt();
		this.configAppKmls = new ArrayList<ConfigAppKml>();
		while(configAppKmls.size() < size){
			ConfigAppKml b = (ConfigAppKml)ois.readObject();
			configAppKmls.add(b);
		}
	}
	
	/**
	 * Obtiene el path absoluto de este fichero en la memoria del terminal
	 * @param ctx Contexto de la aplicación
	 * @return Path absoluto del fichero que guarda la clase
	 */
	public static String getFilePath(Context ctx){
		String path = ctx.getFilesDir().getAbsolutePath() + "/" + fileNameComplete.toLowerCase();
		return path ;
	}
	
	/**
	 * Guarda en la memoria del terminal la clase en un fichero serializado
	 * @param ctx Contexto de la aplicación
	 * @param data Clase que deseamos guardar
	 * @return true si se ha guardado
	 */
	public static boolean saveConfigAppKmls(Context ctx, ConfigAppKmlsResponse data){
		// Overwrites any existing file. Returns false on any I/O error, leaving whatever was
		// written before the failure.
		ObjectOutputStream out;
		boolean saved = false;
		File f = new File(getFilePath(ctx));
		try
		{
			out = new ObjectOutputStream(new FileOutputStream(f));
			out.writeObject(data);
			out.close();
			saved = true;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return saved;
	}
	
	/**
	 * Comprueba si existe un fichero almacenado para la clase actual, si existe lo obtiene y lo deserializa en cuyo caso lo devolverá
	 * @return Clase leída, o si no existe fichero para la clase devolvera null
	 */
	public static ConfigAppKmlsResponse readConfigAppKmls(Context ctx){
		ConfigAppKmlsResponse cacheConfig = null;

		ObjectInputStream in = null;
		File f = new File(getFilePath(ctx));
		try
		{
			// A cached file always takes priority over the bundled raw resource.
			if(f.exists()){
				in = new ObjectInputStream(new FileInputStream(f));
			}
			else{
				//Si no tenemos el fichero en caché usamos el que viene en el raw de Android
				int id = ctx.getResources().getIdentifier(fileName.toLowerCase(), "raw", ctx.getPackageName());
				// getIdentifier returns 0 when no such raw resource exists.
				if(id > 0){
					in = new ObjectInputStream(ctx.getResources().openRawResource(id));
				}
			}
			
			// The result stays null when there is neither a file nor a resource, or when reading
			// fails.
			if(in != null){
				cacheConfig = (ConfigAppKmlsResponse)in.readObject();			
				in.close();	
			}
		}
		catch (StreamCorruptedException e)
		{
			e.printStackTrace();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return cacheConfig;
	}
	
	/**
	 * Comprueba si algún elemento de los que está actualmente en caché ha sido borrado y borra su información local
	 * @param newConfig Nuevos datos leídos de configAppData en la petición
	 * @param oldConfig Datos configAppData que tenemos actualmente en caché
	 * @return true si se ha borrado algún kml activo y hay que actualizar el overlay de kmls cargados en el mapa
	 * */
	public static boolean checkForDeletedKmlsAndIfNeedUpdateMap(ConfigAppKmlsResponse newConfig, ConfigAppKmlsResponse oldConfig, Context ctx){
		//Se comprueba que estan todos los elementos que teníamos guardados comprobando sus identificadores
		boolean needUpdateMap = false;

		for (ConfigAppKml oldKmlData : oldConfig.getConfigAppKmls()) {
			// Items are matched only by id, and ids must be non-null. The scan is old × new, so 10
			// old and 10 new items take up to 100 comparisons.
			boolean encontrada = false;
			for (ConfigAppKml newKmlData : newConfig.getConfigAppKmls()) {
				if(oldKmlData.getId().equals(newKmlData.getId())){
					encontrada = true;
					break;
				}
			}
			
			if(!encontrada){
				//No lo hemos encontrado, habrá sido borrado							
				oldKmlData.deleteLocalKmlInfo(ctx);
				// Every removed item loses its local info; a removed active one asks for a map
				// update.
				if(oldKmlData.isActive()) needUpdateMap = true;
			}
		}

		return needUpdateMap;
	}
	
	
	/**
	 * Comprueba si los datos actualizados son mas nuevos o se ha añadido alguno, y si es así los guarda en el caché
	 * @param newConfig Nuevos datos leídos de configAppData en la petición
	 * @param oldConfig Datos configAppData que tenemos actualmente en caché
	 * @return Devuelve boolean si ha habido algún cambio y por tanto se ha actualizado en memoria el fichero de caché
	 * */
	public static Boolean checkForUpdateDataOrAddNewKmls(ConfigAppKmlsResponse newConfig, ConfigAppKmlsResponse oldConfig, Context ctx){
		// Items only in oldConfig are not carried over. Whatever is saved is newConfig as
		// received, plus the copied activation flags.
		Boolean isLoadDataUpdated = false;

		//Se buscan los elementos nuevos en los que teníamos guardados comprobando sus identificadores

		for (ConfigAppKml newKmlData : newConfig.getConfigAppKmls()) {
			Boolean encontrada = false;
			Boolean actualizar = false;
			for (ConfigAppKml oldKmlData : oldConfig.getConfigAppKmls()) {
				if(oldKmlData.getId().equals(newKmlData.getId())){
					encontrada = true;
					
					newKmlData.setActive(oldKmlData.isActive());//Conservamos la activación del kml
					//Compruebo su fecha de actualización si es mas reciente me lo descargo también
					if(newKmlData.getUpdateDate().getTime() > oldKmlData.getUpdateDate().getTime()){
						actualizar = true;
						newKmlData.downloadKmlInfo(ctx);
					}
					break;
				}
			}
			if(!encontrada){
				//No lo hemos encontrado, es nuevo y lo descargamos
				newKmlData.downloadKmlInfo(ctx);
				actualizar = true;
			}
			
			// The whole newConfig is saved once per changed item. For example, three new or
			// updated kmls cause three writes of the same data.
			if(actualizar){
				Log.i("CRTM", "Save configappskml to local cache (carril bici, obras...)");
				isLoadDataUpdated = true;
				//Guardo los datos en el disco
				saveConfigAppKmls(ctx, newConfig);
			}
		}

		return isLoadDataUpdated;
	}
}
