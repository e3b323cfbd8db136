/*
 * Static helpers that show toasts and read and write the NDF_PREFS preference file through a
 * Context passed on each call. Writes use apply, which updates the in-memory values at once and
 * saves to disk in the background, unlike the synchronous commit in SharedPreferencesManager. The
 * number methods share the same file and keys as the string methods, so a value written by one
 * pair can be read by the other.
 */
package in.alnovio.nextdayflight.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * Opens NDF_PREFS in Context.MODE_PRIVATE, the same way SharedPreferencesManager opens it.
 */
public class Util {
    public static final int MODE_PRIVATE = Context.MODE_PRIVATE;
    private static final String MY_PREFS_NAME = "NDF_PREFS";


    public static void toastLong(String message, Context mContext) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    public static void toastShort(String message, Context mContext) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    public static void setSharePref(String key, String value, Context mContext) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply returns at once, and later reads in the same process already see the new value.
        editor.apply();
    }

    public static void setSharePref(String key, Boolean value, Context mContext) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static String getSharedPrefStr(String key, Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // Returns null when the key has never been written.
        return prefs.getString(key, null);
    }

    /**
     * Behaves the same as setSharePref(String, String, Context), so for example
     * setNumberPref("phone", v, c) followed by getSharedPrefStr("phone", c) returns v.
     */
    public static void setNumberPref(String key, String value, Context mContext) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getNumberPrefStr(String key, Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    public static Boolean getSharedPrefBool(String key, Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // A missing key gives false. A key that holds a string, such as one written by
        // setSharePref with a String, makes getBoolean throw ClassCastException.
        return prefs.getBoolean(key, false);
    }

}
