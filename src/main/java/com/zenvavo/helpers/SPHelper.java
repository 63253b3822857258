/*
 * Wraps one app-private SharedPreferences file named "APP_PREFS" with typed save and read calls.
 * Each method looks the file up again through the stored Context, so no SharedPreferences handle
 * is held between calls. Each save writes one key and commits at once. Reads come in pairs: one
 * takes a caller default, and the other falls back to "", 0 or false.
 */
package com.zenvavo.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class SPHelper {

    private Context mContext;
    /**
     * Every method reads and writes only this file, so keys kept in other preference files are not
     * visible here.
     */
    private final String APP_PREFS = "APP_PREFS";

    public SPHelper(Context context) {
        this.mContext = context;
    }

    /**
     * commit writes synchronously before returning, so a read made right after sees the new value;
     * its success flag is not returned to the caller.
     */
    public void saveToPrefsString(String _key, String _value) {
        SharedPreferences prefs = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString(_key, _value);
        prefsEdit.commit();
    }

    /**
     * Same single-key commit pattern as the string save, for int values; the long, float and
     * boolean saves below follow it too.
     */
    public void saveToPrefsInt(String _key, int _value) {
        SharedPreferences prefs = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putInt(_key, _value);
        prefsEdit.commit();
    }

    public void saveToPrefsLong(String _key, long _value) {
        SharedPreferences prefs = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putLong(_key, _value);
        prefsEdit.commit();
    }

    public void saveToPrefsFloat(String _key, float _value) {
        SharedPreferences prefs = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putFloat(_key, _value);
        prefsEdit.commit();
    }

    public void saveToPrefsBoolean(String _key, boolean _value) {
        SharedPreferences prefs = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean(_key, _value);
        prefsEdit.commit();
    }

    /**
     * A missing key yields "", so callers cannot tell an absent value from a stored empty string.
     */
    public String getFromPrefsString(String _key) {
        SharedPreferences prefs = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        String value = prefs.getString(_key, "");
        return value;
    }

    public String getFromPrefsString(String _key, String _default) {
        SharedPreferences prefs = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        String value = prefs.getString(_key, _default);
        return value;
    }

    /**
     * A missing key yields 0; use the overload with a default to tell an absent key from a stored
     * zero.
     */
    public int getFromPrefsInt(String _key) {
        SharedPreferences prefs = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        int value = prefs.getInt(_key, 0);
        return value;
    }

    /**
     * Reading a key that was stored as another type makes SharedPreferences throw
     * ClassCastException, so each key must keep one type.
     */
    public int getFromPrefsInt(String _key, int _default) {
        SharedPreferences prefs = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        int value = prefs.getInt(_key, _default);
        return value;
    }

    public long getFromPrefsLong(String _key) {
        SharedPreferences prefs = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        long value = prefs.getLong(_key, 0);
        return value;
    }

    public long getFromPrefsLong(String _key, long _default) {
        SharedPreferences prefs = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        long value = prefs.getLong(_key, _default);
        return value;
    }

    public float getFromPrefsFloat(String _key) {
        SharedPreferences prefs = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        float value = prefs.getFloat(_key, 0);
        return value;
    }

    public float getFromPrefsFloat(String _key, float _default) {
        SharedPreferences prefs = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        float value = prefs.getFloat(_key, _default);
        return value;
    }

    /**
     * A missing key yields false, the same result as a stored false.
     */
    public boolean getFromPrefsBoolean(String _key) {
        SharedPreferences prefs = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean(_key, false);
        return value;
    }

    public boolean getFromPrefsBoolean(String _key, boolean _default) {
        SharedPreferences prefs = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean(_key, _default);
        return value;
    }
}
