package com.belsanex.arcore.utils;

import android.content.Context;
import android.content.res.Resources;

import com.belsanex.arcore.VisionCore;

/**
* Class for managing language strings.
*
* Strings are looked up in the application string resources under the
* given id followed by the language suffix. When no string exists for the
* requested language, the "_en" variant is used instead.
*/
public class VisionLanguage {

	/**
	 * Method for get application strings for a specified language.
	 * The language is taken from the application configuration. This
	 * method uses the Android current application context.
	 * @param id
	 * @return The string asked.
	 */
	public static String getString(String id) {
		return getString(id, VisionCore.core.configuration.getLanguage());
	}
	
	/**
	 * Method for get application strings for a specified language.
	 * The language is taken from the application configuration.
	 * @param id
	 * @param ctx: The specific context to use for search language files.
	 * @return The string asked.
	 */
	public static String getString(String id, Context ctx) {
		return getString(id, VisionCore.core.configuration.getLanguage(), ctx);
	}
	
	/**
	 * Method for get application strings for a specified language,
	 * falling back to English when the string is missing.
	 * @param id
	 * @param language
	 * @param ctx: The specific context to use for search language files.
	 * @return The string asked, or an empty string if not found.
	 */
	public static String getString(String id, String language, Context ctx) {
		String text = "";
		try {
			Resources res = ctx.getResources();
			// The language is appended to the id as given, so it must carry its own separator (for
			// example "_es" gives "title_es"); getIdentifier returns 0 when no such string exists.
			int resId = res.getIdentifier(id + language, "string", VisionCore.core.appPackageName);
			if (resId != 0)
				text = res.getString(resId);
			else {
				// Fall back to the "_en" variant only when the language-specific string is
				// missing.
				resId = res.getIdentifier(id + "_en", "string", VisionCore.core.appPackageName);
				if (resId != 0)
					text = res.getString(resId);
			}
			
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        // Returns "" when neither variant exists or when any lookup throws, so callers never get
        // null.
        return text;
	}

	/**
	 * Method for get application strings for a specified language.
	 * This method uses the Android current application context.
	 * @param id
	 * @param language
	 * @return The string asked.
	 */
	public static String getString(String id, String language) {
		return getString(id, language, VisionCore.core.appContext);
	}
	
}
