/*
 * Stores every value as a string in one private preferences file. put saves the object's toString,
 * and get returns the stored string or the default's string form, so an int that goes in comes
 * back as a String.
 */
package com.talrolio.master.Util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's cached fields, kept in one SharedPreferences file.
 */
public class SPUtils {

    private static final String FILE_NAME = "share_data";

    public static void put(Context context, String key, Object object) {
        // A null object is stored as a null string, which removes the key; apply updates memory at
        // once and writes the file in the background.
        getSp(context).edit().putString(key, object == null ? null : object.toString()).apply();
    }

    public static Object get(Context context, String key, Object defaultObject) {
        return getSp(context).getString(key, defaultObject == null ? null : defaultObject.toString());
    }

    public static void clear(Context context) {
        getSp(context).edit().clear().apply();
    }

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
