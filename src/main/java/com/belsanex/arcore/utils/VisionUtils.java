package com.belsanex.arcore.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.belsanex.arcore.VisionCore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * Class for VisionCore and its applications utilities.
 * This class offers different utilities for applications
 * using VisionCore, thru different kinds of methods.
 */
public class VisionUtils {

	/**
	 * Method for get resources ID of a resource.
	 * @param id: The ID string for the resource asked.
	 * @param type: The type of resource: "drawable", "string", etc.
	 * @param res: The Resources object to search for the element.
	 * @return The resource ID.
	 */
	public static int getResourceIdentifier(String id, String type, Resources res) {
		if (res ==  null)
			res = VisionCore.core.appContext.getResources();
		return res.getIdentifier(id, type, VisionCore.core.appPackageName);
	}
	
	/**
	 * Method for get resources ID of a resource
	 * @param id: The ID string for the resource asked.
	 * @param type: The type of resource: "drawable", "string", etc.
	 * @return The resource ID.
	 */
	public static int getResourceIdentifier(String id, String type) {
		// Looks up the name with the AR image prefix first, then the bare name; getIdentifier
		// returns 0 when nothing matches.
		int resId = 0;
		if (VisionCore.core.ar != null) {
			String prefix = VisionCore.core.ar.getPrefixForImages();
			String iconName = prefix + id;
			resId = getResourceIdentifier(iconName, type, null);
		}
		if (resId <= 0) {
			resId = getResourceIdentifier(id, type, null);
		}
		return resId;
	}
	
	/**
	 * Returns the state list drawable of enabled and selected icons.
	 * @param image
	 * @return The state list drawable.
	 */
	public static StateListDrawable getStateListDrawable(String image) {
		// Focused and pressed use the "_selected" image, and every other state uses "_enabled". A
		// missing image leaves its states unset.
		StateListDrawable stateList = new StateListDrawable();
		int res = 0;
		 
		String selected = "";
		String enabled = "";
		
		if (VisionCore.core.ar != null) {
			String prefix = VisionCore.core.ar.getPrefixForImages();
			selected = prefix + image + "_selected";
			enabled = prefix + image + "_enabled";
			res = VisionUtils.getResourceIdentifier(selected, "drawable");
		}
		 
		if (res <= 0) {
			selected = image + "_selected";
			res = VisionUtils.getResourceIdentifier(selected, "drawable");
		}
		if (res > 0) {
			// focused
			stateList.addState(
				    new int[] {android.R.attr.state_focused},
				    VisionCore.core.appContext.getResources().getDrawable(res));
			// pressed
			stateList.addState(
				    new int[] {android.R.attr.state_pressed},
				    VisionCore.core.appContext.getResources().getDrawable(res));
		}
		 	    
	    // default
	    res = 0;
	    // enabled was only built with the prefix when ar exists; otherwise it is still "" and the
	    // bare name below is used.
	    if (VisionCore.core.ar != null) {
	    	res = VisionUtils.getResourceIdentifier(enabled, "drawable");
		}
		if (res <= 0) {
			enabled = image + "_enabled";
			res = VisionUtils.getResourceIdentifier(enabled, "drawable");
		}
		
		// The empty state set matches every state, and StateListDrawable picks the first match in
		// order. This entry must therefore be added after the focused and pressed ones, or it
		// would hide them.
		if (res > 0) {
	    	stateList.addState(
	    		    new int[] {},
	    		    VisionCore.core.appContext.getResources().getDrawable(res));
	    }
		return stateList;
	}
	
	/**
	 * Method for get Input stream from a URL.
	 * @param url: The URL string where the input keeps connected. The
	 * connection uses a 10 seconds connection timeout and 30 seconds
	 * reading timeout.
	 * @return The InputStream object for URL content.
	 */
	public static InputStream getInputFromURL(String url) {
		// Uses a 10 s connect timeout and a 30 s read timeout. Any failure is logged and null is
		// returned; the caller owns and must close the stream.
		InputStream inputStream = null; 
		try {		
			URL con = new URL(url);
			
			URLConnection connect = con.openConnection();
			connect.setConnectTimeout(10000);
			connect.setReadTimeout(30000);
			
			inputStream = connect.getInputStream();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return inputStream;
	}

	/**
	 * Method for get Input Stream from aRAW file (resources)
	 * @param file: The name of the file to get
	 * @param ctx: The context where search file resource.
	 * @return The Input Stream from the file resource.
	 */
	public static InputStream getInputFromRawFile(String file, Context ctx) {
		InputStream inputStream = null;
		try {
			// An unknown name gives id 0, which makes openRawResource throw; that is caught and
			// null is returned.
			inputStream = VisionCore.core.appContext.getResources().openRawResource(
					VisionUtils.getResourceIdentifier(file, "raw"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return inputStream;
	}
	
	/**
	 * This method obtains an image (only static, not gifs) from
	 * internet (if path is an URL) or localy, if path is a resource
	 * identifier (without extension)
	 * @param from The url or resource id for image to get.
	 * @param ctx: The context where search for local image resources.
	 * @return The Drawable object for retrieved image.
	 */
	public static Drawable getImage(String from, Context ctx) {
		Drawable image = null;
		try {
			// Any string starting with "http" (including "https") is fetched over the network. ""
			// returns null; anything else is a drawable resource name. Every exception is
			// swallowed, so failure shows only as null.
			if (from.startsWith("http")) {
				// The image is from an external URL
				URLConnection con = new URL(from).openConnection();
				con.setConnectTimeout(10000);
				con.setReadTimeout(30000);
				InputStream inputStream = con.getInputStream();
				image = Drawable.createFromStream(inputStream, from);
				inputStream.close();
			} else if (!from.equalsIgnoreCase("")) {
				// The image is on local resources
				Resources res = ctx.getResources();
				int id = VisionUtils.getResourceIdentifier(from, "drawable", res);
				image = res.getDrawable(id);
			}
		} catch (Exception e) {
		}
		return image;
	}
	
	/**
	 * This method obtains an image (only static, not gifs) from
	 * internet if path is an URL or localy if path is a resource, returning
	 * a Bitmap instead of a Drawable
	 * @param from: The url or resource id for bitmap to get.
	 * @param ctx: The context where search for local bitmap resources.
	 * @return The Bitmap object for retrieved bitmap (image).
	 */
	public static Bitmap getBitmap(String from, Context ctx) {
		Bitmap image = null;
		try {
			// Same dispatch as getImage: "http" prefix means network, "" means null, otherwise a
			// drawable resource name; failures yield null.
			if (from.startsWith("http")) {
				// The image is from an external URL
				URLConnection con = new URL(from).openConnection();
				con.setConnectTimeout(10000);
				con.setReadTimeout(30000);
				InputStream inputStream = con.getInputStream();
				image = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			} else if (!from.equalsIgnoreCase("")) {
				// The image is on local resources
				Resources res = ctx.getResources();
				int id = VisionUtils.getResourceIdentifier(from, "drawable", res);
				image = BitmapFactory.decodeResource(res, id);
			}
		} catch (Exception e) {
		}
		return image;
	}
	
	/**
	 * This method obtains an image (only static, not gifs) from
	 * internet if path is an URL or localy if path is a resource
	 * using VisionCore current Application Context.
	 * @param from: The url or resource id for image to get.
	 * @return The Drawable object for retrieved image.
	 */
	public static Drawable getImage(String from) {
		return getImage(from, VisionCore.core.appContext);
	}
	
	/**
	 * This method obtains an image (only static, not gifs) from
	 * internet if path is an URL or localy if path is a resource, returning
	 * a Bitmap instead of a Drawable using VisionCore current Application Context.
	 * @param from: The url or resource id for bitmap to get.
	 * @return The Bitmap object for retrieved bitmap (image).
	 */
	public static Bitmap getBitmap(String from) {
		return getBitmap(from, VisionCore.core.appContext);
	}
	
	public static double metersToMiles(double distanceInMeters) {
		// Truncates to two decimals rather than rounding: 5000 m / 1609.344 = 3.1068 → 310 → 3.1.
		// The float division widens to a double such as 3.0999999…
		return ((int)(distanceInMeters/1609.344f*100))/100f;
	}
	
	public static int milesToMeters(double distanceInMiles) {
		// Truncates toward zero: 1.5 mi * 1609.344 = 2414.016 → 2414 m.
		return (int)(distanceInMiles * 1609.344f);
	}
	
	/**
	 * Returns formatted distance string according to current distance units
	 * @param distance
	 * @return The formatted distance, or an empty string for negative distances.
	 */
	public static String getDistanceToString(double distance) {
		// Negative distances return "".
		if (distance < 0) {
			return "";
		}
		
		// Unit 0 means kilometers, anything else miles
		if (VisionCore.core.configuration.getDistanceUnit() == 0) {
			// Under 1000 m, whole metres truncated (999.9 → "999m"). From 1000 m, km truncated to
			// one decimal (1567 → 15.67 → 15 → "1.5Km").
			if (distance < 1000) {
				int roundDistance = (int)distance;
				return roundDistance + "m";
			} else {
				double dist = ((int)(distance / 1000.0 * 10.0))/10.0;
				return dist + "Km";
			}
		} else {
			// Casting back to float makes the string print "3.1" rather than the widened double's
			// extra digits.
			float miles = (float) metersToMiles(distance);
			return miles + "mi";
		}
	}
	
	/**
	 * This method returns the distance between two points.
	 * @param lat: The source point latitude.
	 * @param lon: The source point longitude.
	 * @param destLat: The destination point latitude.
	 * @param destLon: The destination point longitude.
	 * @return The distance between two points.
	 */
	public static double getDistanceBetween(double lat, double lon, double destLat, double destLon) {
		float[] result = new float[1];
		// Location.distanceBetween writes the distance in metres into result[0].
		Location.distanceBetween(lat, lon, destLat, destLon, result);
		return result[0];
	}
	
	/**
	 * This method returns the image persisted in Android Memory with the name param
	 * @param name
	 * @return The stored image, or null if it can't be read.
	 */
	public static Drawable getImageFromMemory(String name) {
		Drawable returnImage = null;
		try {
			// Reads a file from the app's private storage, such as one written by downloadImage. A
			// missing file throws, which is swallowed and gives null.
			FileInputStream inputStream = VisionCore.core.appContext.openFileInput(name);
			returnImage = Drawable.createFromStream(inputStream, name);
			inputStream.close();
		} catch (Exception e) {
		}
		return returnImage;
	}
	
	public static Bitmap getBitmapFromMemory(String name) {
		Bitmap returnImage = null;
		try {
			FileInputStream inputStream = VisionCore.core.appContext.openFileInput(name);
			returnImage = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (Exception e) {
		}
		return returnImage;
	}
	
	
	/**
	 * This method downloads, optionally stores in memory with the name param, and returns a new Drawable
	 * with the obtained image.
	 * @param ctx
	 * @param name
	 * @param url
	 * @param storeInMemory
	 * @return The downloaded image, or null on failure.
	 */
	public static Drawable downloadImage(Context ctx, String name, String url, boolean storeInMemory) {
		// Returns null only on IOException. Storage failures are caught separately, so the image
		// is still returned when saving fails.
		Drawable image = null;
		
		  try {
		       URL myFileUrl = new URL(url);
		       HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
		       conn.setDoInput(true);
		       conn.connect();
		       InputStream is = conn.getInputStream();
		       
		       Bitmap bmImg = BitmapFactory.decodeStream(is);
		       // decodeStream has consumed the stream, so the stored file is only the image
		       // compressed below.
		       is.close();
		       conn.disconnect();
		       
		       if (storeInMemory) {
			       // Guarda la Imagen
			       FileOutputStream outputStream;
				try {
					outputStream = VisionCore.core.appContext.openFileOutput(name, Context.MODE_PRIVATE);
					
				    // PNG is lossless, so the quality value 90 is ignored.
				    bmImg.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
					outputStream.flush();
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		       }
		       
		       // Crea un drawable a partir del BitmapFactory
		       image = new BitmapDrawable(ctx.getResources(), bmImg);
		       
		  } catch (IOException e) {
		       e.printStackTrace();
		  }           
		
		return image;
	}
	
	/**
	 * Returns the Drawable image rotated by "degrees" degrees
	 * @param drawable: The Drawable to rotate
	 * @param degrees: Degrees for rotation
	 * @return The rotated Drawable, or null on failure.
	 */
	public static Drawable rotateDrawable(Drawable drawable, float degrees) {
		BitmapDrawable retDrawable = null;
		try {
		// Drawables without an intrinsic size report -1, which makes createBitmap throw; that is
		// caught and null is returned.
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();

		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);

		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		Matrix matrix = new Matrix();
		
		matrix.postRotate(degrees);

		// With a rotation matrix, the output bitmap grows to the rotated bounds. For example,
		// 100x100 at 45° comes out about 141x141.
		Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, true);

		retDrawable = new BitmapDrawable(VisionCore.core.appContext.getResources(), rotatedBitmap);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retDrawable;
	}
	
	/**
	 * Scales a Drawable to a determined pixel size
	 * @param img
	 * @param size
	 * @return The scaled Drawable.
	 */
	public static Drawable scaleDrawable(Drawable img, int size) {
		// Always produces a square bitmap of size x size pixels without keeping the aspect ratio.
		// size must be positive, or createBitmap throws here uncaught.
		Bitmap bmOverlay = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmOverlay);
		img.setBounds(0, 0, size, size);
		img.draw(canvas);
		
		return new BitmapDrawable(bmOverlay);
	}
	
	/**
	 * Method for write an object vector into a file.
	 * This method stores an object list, persisting it
	 * on the file with the specified name.
	 * @param context: Context where store file
	 * @param FILENAME: The name of file to store the object list.
	 * @param processList: The objects to store.
	 * @return true if the list was written.
	 */
	public static boolean writeObjectList(Context context, String FILENAME, Vector<? extends Serializable> processList) {
		// Objects are written back-to-back with no count, so a reader must read until end of
		// stream. MODE_PRIVATE replaces any existing file. A null or empty list still writes a
		// header-only file and returns true.
		boolean retorno = false;
		try {
			FileOutputStream fos;

			fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);

			if (processList != null && processList.size() > 0) {
				for (int i = 0; i < processList.size(); i++) {
					os.writeObject(processList.get(i));
				}
			}
			os.close();
			fos.close();
			retorno = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return retorno;
	}

	/**
	 * Method for remove memory from application stored files
	 * @return Always false.
	 */
	public static boolean removeMemory() {
		try {
			// Deletes every file in the app's private files directory, including downloaded images
			// and object lists.
			String list[] = VisionCore.core.appContext.fileList();

			if (list != null)
				for (int i = 0; i < list.length; i++) {
					VisionCore.core.appContext.deleteFile(list[i]);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * This method is used for scale a dimesion related to display density
	 * @param dimension
	 * @return The dimension in pixels.
	 */
	public static int scalePixels(int dimension) {
		int retorno = dimension;
		if (VisionCore.core != null && VisionCore.core.configuration != null) {
			final float scale = VisionCore.core.configuration.getScreenDensity();
			// Converts with round-half-up: 10 * 1.5 + 0.5 = 15.5 → 15; 10 * 2.75 + 0.5 = 28.
			retorno = (int) (dimension * scale + 0.5f);
		} else if (VisionCore.core != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) VisionCore.core.appContext.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			final float scale = metrics.density;
			retorno = (int) (dimension * scale + 0.5f);
		} else {
			final float scale = 160;
			retorno = (int) (dimension * scale + 0.5f);
		}
		return retorno;
	}
}
