package in.alnovio.nextdayflight.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * The 0 here equals Context.MODE_PRIVATE, so this file is opened the same way
 * SharedPreferencesManager opens it.
 */
public class Util {
    public static final int MODE_PRIVATE = 0;
    private static final String MY_PREFS_NAME = "NDF_PREFS";


    public static void toastLong(String messgae, Context mContext) {
        Toast.makeText(mContext, messgae, Toast.LENGTH_LONG).show();
    }

    public static void toastShort(String messgae, Context mContext) {
        Toast.makeText(mContext, messgae, Toast.LENGTH_SHORT).show();
    }

    public static void setSharePref(String key, String value, Context mContext) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after sees the new value even before it is saved.
        editor.apply();
    }

    public static void setSharePref(String key, Boolean value, Context mContext) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static String getSharedPrefStr(String key, Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        String val= prefs.getString(key, null);
        return val;
    }

    /**
     * Uses the same file and key space as setSharePref, so the same key through either method
     * overwrites the other's value.
     */
    public static void setNumberPref(String key, String value, Context mContext) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getNumberPrefStr(String key, Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        String val= prefs.getString(key, null);
        return val;
    }

    /**
     * Unlike getSharedPrefStr, which returns null, a missing key yields false.
     */
    public static Boolean getSharedPrefBool(String key, Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        Boolean val= prefs.getBoolean(key, false);
        return val;
    }

}
