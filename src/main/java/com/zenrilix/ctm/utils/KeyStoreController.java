/*
 * Stores the app's update timestamps and flags in the default SharedPreferences through one shared
 * instance. getKeyStore builds that instance lazily from the first Context it receives. The typed
 * getters return fixed defaults for missing keys, and the setters each write one key and commit
 * synchronously. setPreference and the generic getters read and write arbitrary keys in the same
 * store. UpdateUtils reads and refreshes the timestamps through this class.
 */
package com.zenrilix.ctm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class KeyStoreController {
    protected static final String SETTINGS = "crtm_real_time";
    protected static final String UPDATE_APPDATA_DATE = "update.appdata.date.value";
    protected static final String UPDATE_KMLDATA_DATE = "update.kmldata.date.value";
    /**
     * UPDATE_DIALOG_DATE holds a millisecond time, while UPDATE_DIALOG holds a boolean. They are
     * separate keys.
     */
    protected static final String UPDATE_DIALOG_DATE = "update.dialog.date";
    protected static final String UPDATE_DIALOG = "update.dialog.value";
    /**
     * getAppDataDateUpdateTime returns this value while no app-data time has been saved, so the
     * first elapsed-time check measures from it rather than from zero.
     */
    private static final long LAST_CACHE_UPDATE_DATE = 1464862363001L;

    private static KeyStoreController singleton = null;
    private SharedPreferences preferences = null;

    private KeyStoreController(Context c) {
        preferences = PreferenceManager.getDefaultSharedPreferences(c);
    }

    public static KeyStoreController getKeyStore(Context c) {
        // Only a null singleton triggers construction, so the Context passed on later calls is
        // never read.
        if (singleton==null) {
            singleton = new KeyStoreController(c);
        }
        return singleton;
    }

    public boolean getShowUpdateDialog() { return preferences.getBoolean(UPDATE_DIALOG, false); }

    public void setShowUpdateDialog(boolean updateDateValue) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(UPDATE_DIALOG, updateDateValue);
            // commit writes on the calling thread. Any exception is only printed, and the caller
            // gets no signal that the value may not be stored.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public long getAppDataDateUpdateTime() { return preferences.getLong(UPDATE_APPDATA_DATE, LAST_CACHE_UPDATE_DATE); }

    public void setAppDataDateUpdateTime(long updateDateValue) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(UPDATE_APPDATA_DATE, updateDateValue);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * UpdateUtils.isPassTimeForUpdateKmlData treats this 0 default as never updated.
     */
    public long getKmlDataDateUpdateTime() { return preferences.getLong(UPDATE_KMLDATA_DATE, 0); }

    public void setKmlDataDateUpdateTime(long updateDateValue) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(UPDATE_KMLDATA_DATE, updateDateValue);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getUpdateDialogValue() { return preferences.getLong(UPDATE_DIALOG_DATE, 0); }

    public void setUpdateDialogValue(long updateDialogValue) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(UPDATE_DIALOG_DATE, updateDialogValue);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPreference(Context c, String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        // Only Integer, String, Boolean and Long values are written. For any other value,
        // including null, commit still runs with nothing changed.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        editor.commit();
    }

    public int getInt(Context c, String key, int defaultValue) {
        // SharedPreferences throws ClassCastException if the key was stored with a different type
        // than the getter asks for.
        return preferences.getInt(key, defaultValue);
    }
    public String getString(Context c, String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
    public boolean getBoolean(Context c, String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
    public long getLong(Context c, String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }
}
