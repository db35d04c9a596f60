/*
 * Reads and writes app settings through one SecurePreferences instance, created lazily. There are
 * typed getters and setters, string lists stored as one space-joined string, and JSON arrays
 * stored as their JSON text. Every write uses commit, so it finishes before the method returns.
 */
package com.beldevik.appframework.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.securepreferences.SecurePreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
public class SharedPrefsHelper {
    private static final String PREFSFILE = "appsettings";
    // Built from the first context passed to any method; every later call reuses it and ignores
    // its own context.
    private static SharedPreferences secPrefs;

    public static void remove(String key, Context context) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.remove(key);
        e.commit();
    }

    public static void put(String key, String value, Context context) {
        SharedPreferences.Editor e = getPrefs(context).edit();

        e.putString(key, value);
        e.commit();
    }

    public static void put(String key, int val, Context context) {
        SharedPreferences.Editor e = getPrefs(context).edit();

        e.putInt(key, val);
        e.commit();
    }

    public static void put(String key, long val, Context context) {
        SharedPreferences.Editor e = getPrefs(context).edit();

        e.putLong(key, val);
        e.commit();
    }

    public static void put(String key, boolean val, Context context) {
        SharedPreferences.Editor e = getPrefs(context).edit();

        e.putBoolean(key, val);
        e.commit();
    }
    // Each typed getter returns defVal when the key is absent.
    public static boolean getBoolean(String key, Context context, boolean defVal) {
        return getPrefs(context).getBoolean(key, defVal);
    }

    public static long getLong(String key, Context context, long defVal) {
        return getPrefs(context).getLong(key, defVal);
    }

    public static int getInt(String key, Context context, int defVal) {
        return getPrefs(context).getInt(key, defVal);
    }

    // Stored as one space-joined string. Null values are stored as an empty string, which getList
    // reads back as an empty list.
    public static void put(String key, Iterable<String> values, Context context) {
        put(key, join(values), context);
    }

    @Nullable
    public static String get(String key, Context context) {
        return getPrefs(context).getString(key, null);
    }

    @NonNull
    public static List<String> getList(String key, Context context) {
        // Never null: a missing or empty value gives a new empty list.
        return unjoin(get(key, context));
    }

    @Nullable
    public static JSONArray getJSONArray(String key, Context context) throws JSONException {
        String jsonStr = get(key, context);
        if (jsonStr == null) {
            return null;
        }

        JSONArray array = new JSONArray(jsonStr);

        return array;
    }

    public static void put(String key, JSONArray array, Context context) {
        if (array == null) {
            // The cast selects the String overload, so a null array is written as a null string.
            put(key, (String)null, context);
            return;
        }

        put(key, array.toString(), context);
    }

    private static SharedPreferences getPrefs(Context context) {
        if (secPrefs == null) {
            secPrefs = new SecurePreferences( context,
                    "PREFS_PASSWORD_PLACEHOLDER", "zp");
        }

        return secPrefs;
    }

    @NonNull
    private static List<String> unjoin(String values) {
        List<String> list;
        if (values==null || values.length() == 0) {
            list = new ArrayList<>();
        }
        else {
            String[] split = values.split(" ");
            list = new ArrayList<>(Arrays.asList(split));
        }
        return list;
    }

    // A separator is added only once the builder is non-empty, so leading empty items disappear:
    // ["", "x"] joins to "x".
    private static String join(Iterable<String> values) {
        String joined;
        StringBuilder val = new StringBuilder();
        if (values == null) {
            joined = "";
        }
        else {
            for (String s : values) {
                if (val.length() > 0) {
                    val.append(" ");
                }
                val.append(s);
            }
            joined = val.toString();
        }
        return joined;
    }
}
