/*
 * Resolves a string resource by name at run time for the language held in actual. It falls back to
 * the unsuffixed resource, and finally to an empty string. ctx is filled from CTMApplication on
 * first use if it was not set.
 */
package com.zenrilix.ctm.utils;

import android.content.Context;
import android.content.res.Resources;

import com.zenrilix.ctm.CTMApplication;

public class Language {
	public static int actual = 0;
	public static Context ctx;
	public static final int ES = 0;
	public static final int EN = 1;
	
	public static String getString(String id) {
        String r = "";
		
		try {
			if (ctx==null) {
				ctx = CTMApplication.getContext();
			}
			
			Resources res = ctx.getResources();
			int resid = 0;
			switch(actual){
				case Language.ES:
					resid = res.getIdentifier(id, "string", ctx.getPackageName());
					break;
				case Language.EN:
					// For EN, id "title" looks up "title_en". If actual holds neither ES nor EN,
					// resid stays 0 and the default lookup below runs.
					resid = res.getIdentifier(id+"_en", "string", ctx.getPackageName());
					break;
			}
			
			// Fall back to the default-language resource
			if(resid != 0) {
    			r = res.getString(resid);
			} else {
				resid = res.getIdentifier(id, "string", ctx.getPackageName());
				if(resid != 0) {
	    			r = res.getString(resid);
				}
			}
		} catch (Exception e) {
			// Any failure, such as a null context, makes the method return "".
			e.printStackTrace();
			r = "";
		}
		
		return r;
	}
}
