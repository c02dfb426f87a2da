/*
 * Stores app settings as strings in one private SharedPreferences file. Every typed getter and
 * setter converts its value to or from a String and goes through putString or getString. Boolean,
 * int, short and long values are written with String.valueOf and read back with the matching parse
 * method. Read failures fall back to the caller's default, but parse errors from the numeric
 * getters are not caught here.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    public static final String TAG = AppPreferences.class.getSimpleName();

    /**
     * Every key lives in this one file, so renaming it leaves values saved under the old name
     * unreachable.
     */
    private static final String PREF_FILENAME = "ypyproductions_prefs";

    /**
     * commit() writes synchronously and blocks the calling thread until the write finishes. Any
     * exception is printed and swallowed, so the caller cannot tell that a write failed.
     */
    public static void putString(Context context, String PREF_NAME, String value){
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
            if(preferences!=null){
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(PREF_NAME,value);
                editor.commit();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The value argument doubles as the default: it is returned when the key is absent, when
     * preferences is null, or when an exception is thrown.
     */
    public static String getString(Context context, String name, String value){
        try{
            SharedPreferences preferences = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
            if(preferences!=null) {
                return preferences.getString(name,value);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return value;
    }

    public static boolean isOnline(Context context){
        // Boolean.parseBoolean yields true only for "true", ignoring case; any other stored text
        // reads as false.
        return Boolean.parseBoolean(AppPreferences.getString(context,"online","false"));
    }

    public static void setOnline(Context context, boolean value){
        AppPreferences.putString(context, "online", String.valueOf(value));
    }

    public static boolean isEqualizerEnabled(Context context){
        return Boolean.parseBoolean(AppPreferences.getString(context,"equalizer","false"));
    }

    public static void setEqualizerEnabled(Context context, boolean value){
        AppPreferences.putString(context, "equalizer", String.valueOf(value));
    }

    public static String getEqualizerPreset(Context context){
        return AppPreferences.getString(context,"equalizer_preset","0");
    }

    public static void setEqualizerPreset(Context context, String value){
        AppPreferences.putString(context, "equalizer_preset", value);
    }

    public static String getEqualizerParam(Context context){
        return AppPreferences.getString(context,"equalizer_param","");
    }

    public static void setEqualizerParam(Context context, String value){
        AppPreferences.putString(context, "equalizer_param", value);
    }

    public static void setRepeatMode(Context context, int repeatMode) {
        AppPreferences.putString(context, "repeat", String.valueOf(repeatMode));
    }

    public static int getRepeatMode(Context context){
        // Integer.parseInt throws NumberFormatException if the stored text is not an integer, and
        // nothing here catches it.
        return Integer.parseInt(AppPreferences.getString(context,"repeat",String.valueOf(0)));
    }

    public static void setShuffle(Context context, boolean value){
        AppPreferences.putString(context, "shuffle", String.valueOf(value));
    }

    public static boolean isShuffle(Context context){
        // The default is "true", so shuffle reads as on until something is stored.
        return Boolean.parseBoolean(AppPreferences.getString(context,"shuffle","true"));
    }

    public static short getBassBoost(Context context){
        // The key "bassbootst" must match setBassBoost exactly. Values written by that setter
        // always fit Short.parseShort's range.
        return Short.parseShort(AppPreferences.getString(context,"bassbootst","0"));
    }

    public static void setBassBoost(Context context, short bassBoost){
        AppPreferences.putString(context, "bassbootst", String.valueOf(bassBoost));
    }

    public static short getVirtualizer(Context context){
        return Short.parseShort(AppPreferences.getString(context,"virtualizer","0"));
    }

    public static void setVirtualizer(Context context, short virtualizer){
        AppPreferences.putString(context, "virtualizer", String.valueOf(virtualizer));
    }

    public static int getSleepMode(Context context){
        // When nothing is stored under "sleepMode", this returns 30.
        return Integer.parseInt(AppPreferences.getString(context, "sleepMode", String.valueOf(30)));
    }

    public static int getOpenApp(Context context){
        return Integer.parseInt(AppPreferences.getString(context, "openApp", String.valueOf(0)));
    }

    public static void setOpenApp(Context context, int openApp){
        AppPreferences.putString(context, "openApp", String.valueOf(openApp));
    }

    public static void setLanguage(Context context, String message){
        AppPreferences.putString(context, "lan", message);
    }

    public static String getLanguage(Context context){
        return AppPreferences.getString(context, "lan","");
    }

    public static void setPivotTime(Context context, long time){
        AppPreferences.putString(context,"pivotTime",String.valueOf(time));
    }

    public static long getPivotTime(Context context){
        // pivotTime is kept as the decimal text of a long and is 0 when unset.
        return Long.parseLong(AppPreferences.getString(context, "pivotTime",String.valueOf(0)));
    }

    public static void setRateApp(Context context, boolean value){
        AppPreferences.putString(context,"rateapp",String.valueOf(value));
    }

    public static boolean isRateApp(Context context){
        return Boolean.parseBoolean(AppPreferences.getString(context, "rateapp", String.valueOf(false)));
    }
}
