package com.beldevik.appframework.helpers;

import org.json.JSONArray;

public class JSONHelper {

    /**
     * True when the array holds the string; a null array holds nothing.
     */
    public static boolean contains(JSONArray array, String value) {
        if (array == null) return false;
        for (int i = 0; i < array.length(); i++) {
            // optString gives "" for a missing entry and the text form of a number, so non-strings
            // compare by that text.
            if (array.optString(i).equals(value)) return true;
        }
        return false;
    }
}
