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
    // Created once from the first context and reused for the life of the process.
    private static SharedPreferences secPrefs;

    public static void remove(String w, Context context) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.remove(w);
        e.commit();
    }

    public static void put(String id, String name, Context context) {
        SharedPreferences.Editor e = getPrefs(context).edit();

        e.putString(id, name);
        e.commit();
    }

    public static void put(String id, int val, Context context) {
        SharedPreferences.Editor e = getPrefs(context).edit();

        e.putInt(id, val);
        e.commit();
    }

    public static void put(String id, long val, Context context) {
        SharedPreferences.Editor e = getPrefs(context).edit();

        e.putLong(id, val);
        e.commit();
    }

    public static void put(String id, boolean val, Context context) {
        SharedPreferences.Editor e = getPrefs(context).edit();

        e.putBoolean(id, val);
        e.commit();
    }
    public static boolean getBoolean(String id, Context context, boolean defVal) {
        return getPrefs(context).getBoolean(id, defVal);
    }

    public static long getLong(String id, Context context, long defVal) {
        return getPrefs(context).getLong(id, defVal);
    }

    public static int getInt(String id, Context context, int defVal) {
        return getPrefs(context).getInt(id, defVal);
    }

    // Items are joined with spaces, so an item that contains a space comes back as several items.
    public static void put(String name, Iterable<String> lession, Context context) {
        String lession1 = join(lession);
        put(name, lession1, context);
    }

    @Nullable
    public static String get(String w, Context context) {
        return getPrefs(context).getString(w, null);
    }

    @NonNull
    public static List<String> getList(String w, Context context) {
        List<String> list;
        String values = get(w, context);
        list = unjoin(values);
        return list;
    }

    @Nullable
    public static JSONArray getJSONArray(String name, Context context) throws JSONException {
        String jsonStr = get(name, context);
        if (jsonStr == null) {
            return null;
        }

        JSONArray array = new JSONArray(jsonStr);

        return array;
    }

    public static void put(String name, JSONArray array, Context context) {
        if (array == null) {
            // Putting a null string is used to clear the key.
            put(name, (String)null, context);
            return;
        }

        put(name, array.toString(), context);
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
        // Null or empty gives an empty, changeable list; unjoin(join(empty)) is empty.
        if (values==null || values.length() == 0) {
            list = new ArrayList<>();
        }
        else {
            String[] split = values.split(" ");
            list = new ArrayList<>(Arrays.asList(split));
        }
        return list;
    }

    private static String join(Iterable<String> lession) {
        String lession1;
        StringBuilder val = new StringBuilder();
        if (lession == null) {
            lession1 = "";
        }
        else {
            for (String s : lession) {
                if (val.length() > 0) {
                    val.append(" ");
                }
                val.append(s);
            }
            lession1 = val.toString();
        }
        return lession1;
    }
}
