/*
 * Application subclass that keeps a static reference to itself, so any code can reach one shared
 * SharedPreferences file through getInstance(). getPrefObject opens that file lazily under the
 * name in prefName, and every getter and saver calls it first, so call order never matters. The
 * getters return typed values with fixed defaults; getConfigUrl falls back to a string built from
 * an int array when nothing is stored. savePref writes Boolean, Long, Integer or string values in
 * one batch via addPref and apply(), while savePrefFav stores the favourites set with a
 * synchronous commit().
 */
package com.eldavex.chamt;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.eldavex.chamt.data.Lg;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

@SuppressWarnings("unchecked,unused")
public class ApplicationMag extends Application {

    /**
     * Cached handle; it stays null until the first getPrefObject call opens the file named by
     * prefName.
     */
    public SharedPreferences preferences;
    public String prefName = "arsh";

    /**
     * Keys that start with "prf_" can also be written from the server configuration, because
     * MainActivity.savePreferences copies every "prf_" key it receives into this file.
     */
    public static String PREF_CONFIG_URL = "prf_config_url";
    public static String PREF_DATA_URL = "prf_data_url";
    public static String PREF_USE_MX = "prf_MX";
    public static String PREF_WAIT_CONFIG = "prf_wait_config";
    public static String PREF_WAIT_DATA = "prf_wait_data";
    public static String PREF_LAST_FETCH_DATA = "prf_last_data_config";
    public static String PREF_LAST_FETCH_CONFIG = "prf_last_fetch_config";
    public static String PREF_LOGO_DIR = "prf_logo_dir";
    public static String PREF_admob_stop = "prf_admob_stop";
    public static String PREF_adfb_stop = "prf_adfb_stop";
    public static String PREF_startapp_return = "prf_startapp_return";
    public static String PREF_CONFIG_STR = "prf_config_actions";
    public static String pref_allow_use_mx = "prf_allow_use_mx";
    public static final String FAV = "FAV";

    /**
     * Set in both the constructor and onCreate; getInstance returns null until the constructor has
     * run.
     */
    private static ApplicationMag mInstance;

    public ApplicationMag() {
        mInstance = this;
    }

    public static synchronized ApplicationMag getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Lg.ifr("Application created");
        mInstance = this;
    }

    // Each character is stored shifted by its index plus three.
    private String decrypt(int[] nums) {
        String config = "";

        for (int i = 0; i < nums.length; i++) {
            // The subtraction undoes that shift; for example, a value of 70 at index 2 gives char
            // 70 - 2 - 3 = 65.
            char c = (char) (nums[i] - i - 3);
            config += c;
        }

        return config;
    }

    public SharedPreferences getPrefObject() {
        if (preferences == null)
            preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE);

        return preferences;
    }

    public String getConfigUrl() {
        preferences = getPrefObject();
        String url = preferences.getString(PREF_CONFIG_URL, "");
        // A stored non-empty URL always wins; the built-in value is used only when the key is
        // missing or empty.
        if (url == null || url.isEmpty()) {
            int[] nums = {107, 120, 121, 118, 65, 55, 56, 126, 112, 114, 59, 111, 129, 113, 126, 115, 124,
                    119, 66, 119, 135, 136, 140, 72, 126, 139, 138, 77, 79, 81, 132, 138, 132, 145, 153, 85, 138, 151, 151,
                    144, 148, 147, 91, 158, 151, 160};
            url = decrypt(nums);
        }

        return url;
    }

    public String getDataUrl() {
        preferences = getPrefObject();
        String url = preferences.getString(PREF_DATA_URL, "");
        if (url == null || url.isEmpty()) {

        }

        // With no stored data URL this returns the empty string default.
        return url;
    }

    public Long getWaitConfig() {
        preferences = getPrefObject();
        // MainActivity compares this value with the number of seconds since the last config fetch,
        // so the 6000 default means a refetch after 6000 seconds.
        return preferences.getLong(PREF_WAIT_CONFIG, 6000L);
    }

    public Long getWaitData() {
        preferences = getPrefObject();
        return preferences.getLong(PREF_WAIT_DATA, 6000L);
    }

    public String getPref(String key) {
        return getPref(key, "");
    }

    public String getPref(String key, String other) {
        preferences = getPrefObject();
        return preferences.getString(key, other);
    }

    /**
     * defVal is unboxed for SharedPreferences.getLong, so it must not be null.
     */
    public Long getLong(String key, Long defVal) {
        preferences = getPrefObject();
        return preferences.getLong(key, defVal);
    }

    public boolean getBool(String key) {
        return getBool(key, false);
    }

    public boolean getBool(String key, boolean defVal) {
        preferences = getPrefObject();
        return preferences.getBoolean(key, defVal);
    }


    public Set<String> getPrefFav() {
        preferences = getPrefObject();
        return preferences.getStringSet(FAV, new HashSet<String>());
    }


    public void savePrefFav(Set<String> Fav) {
        preferences = getPrefObject();
        SharedPreferences.Editor edit = preferences.edit();
        edit.putStringSet(FAV, Fav);
        // commit() writes synchronously, unlike savePref, which uses apply().
        edit.commit();
    }

    public void savePref(Hashtable<String, Object> map) {
        preferences = getPrefObject();
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : map.keySet()) {
            addPref(editor, key, map.get(key));
        }
        // All entries of the map are applied together in one editor.
        editor.apply();
    }

    public void savePref(String key, Object val) {
        preferences = getPrefObject();
        SharedPreferences.Editor editor = preferences.edit();
        addPref(editor, key, val);
        editor.apply();
    }

    /**
     * Boolean, Long and Integer keep their types; any other type, Double included, is stored
     * through toString(), and a null val throws there.
     */
    public void addPref(SharedPreferences.Editor editor, String key, Object val) {
        if (val instanceof Boolean) {
            editor.putBoolean(key, (Boolean) val);
        } else if (val instanceof Long) {
            editor.putLong(key, (Long) val);
        } else if (val instanceof Integer) {
            editor.putInt(key, (Integer) val);
        } else {
            editor.putString(key, val.toString());
        }
    }
}
