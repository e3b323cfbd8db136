/*
 * Keeps user settings in two separate private preference files. The firstname and number methods
 * use "my_shared_prefs", opened once in the constructor. The generic key-value methods reopen
 * NDF_PREFS on each call, so a key written through one set cannot be read through the other. Every
 * write commits synchronously, and reads of absent keys return null for strings and false for
 * booleans.
 */
package in.alnovio.nextdayflight.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {

        public static final int MODE_PRIVATE = Context.MODE_PRIVATE;
        private static final String MY_PREFS_NAME = "NDF_PREFS";

        SharedPreferences settings;
        SharedPreferences.Editor editor;
        Context mContext;

        public SharedPreferencesManager(Context context){
            mContext = context;
            // The single editor made here is reused by both setFirstname and setNumber, so each
            // commit also writes anything pending on it.
            settings = mContext.getSharedPreferences("my_shared_prefs", Context.MODE_PRIVATE);
            editor = settings.edit();
        }

    public String getFirstname(){
        return settings.getString("firstname",null);
    }

    public void setFirstname(String firstname){
            editor.putString("firstname", firstname);
            editor.commit();
    }

    public String getNumber(){
        return settings.getString("number",null);
    }

    public void setNumber(String number){
        editor.putString("number", number);
        editor.commit();
    }

    public void setSharePref(String key, String value) {
        // Takes a fresh editor on NDF_PREFS instead of the editor field, which is bound to the
        // other file.
        SharedPreferences.Editor editor = mContext.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void setSharePref(String key, Boolean value) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public String getSharedPrefStr(String key) {
        return mContext.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).getString(key, null);
    }

    public Boolean getSharedPrefBool(String key) {
        SharedPreferences prefs = mContext.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // A missing key returns false, so an unset flag looks the same as one stored as false.
        return prefs.getBoolean(key, false);
    }

}
