/*
 * Holds process-wide mutable settings as static fields: a language flag, on/off switches for six
 * transport modes and four categories of points of interest, the keys for those categories, and a
 * core point limit. It also has two helpers: one checks network connectivity and one turns the
 * language flag into a code.
 */
package com.zenrilix.ctm.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class   Configuration {
	public static Boolean idioma_es = true;

	public static Boolean sw_emt = true;
	public static Boolean sw_inter = true;
	public static Boolean sw_urbanos = true;
	public static Boolean sw_metro = true;
	public static Boolean sw_ligero = true;
	public static Boolean sw_cercanias = true;

	public static Boolean sw_offices_gestion = true;
	public static Boolean sw_offices_infor = true;
	public static Boolean sw_estancos = true;
	public static Boolean sw_cajeros = true;

	public static String KEY_OFFICES_GESTION = "cat_pois_offices_gestion";
	public static String KEY_OFFICES_INFOR = "cat_pois_offices_infor";
	public static String KEY_ESTANCOS = "cat_pois_estancos";
	public static String KEY_CAJEROS = "cat_pois_cajeros";

	public static int maxCorePoints = 10;

    /**
     * Returns true when either Wi-Fi or mobile data reports connected. Any exception is printed,
     * and the result then stays false.
     */
    public static Boolean isConnected(Context c){
    	Boolean b = false;
    	try {
        ConnectivityManager connManager = (ConnectivityManager)
        		c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo m3G = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        
        if (!mWifi.isConnected() && !m3G.isConnected()) {
           b = false;
        } else {
        	b = true;
        }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return b;
    }
    
    /**
     * True gives "es" and false gives "en". A null argument throws NullPointerException on
     * unboxing.
     */
    public static String codeForActualLanguage(Boolean idioma_es) {
    	String codigo;
    	if (idioma_es) { 
    		codigo="es";
    	} else {
    		codigo="en";
    	}
    		
    	return codigo;
    }
	
}
