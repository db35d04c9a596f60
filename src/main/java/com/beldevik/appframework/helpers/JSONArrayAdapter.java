/*
 * Binds the objects of a JSON array to list rows. getView inflates the layout only when no
 * recycled row is given. For each key index i it reads the object's value as a string and puts it
 * into the TextView with the i-th id, letting the optional binder handle it first. keys and
 * textViewIds are read in pairs, so textViewIds needs at least as many entries as keys.
 */
package com.beldevik.appframework.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Like SimpleAdapter, over the objects of a JSONArray: each key's value goes to the TextView at
 * the same index.
 */
public class JSONArrayAdapter extends BaseAdapter {

    private final Context context;
    private final JSONArray array;
    private final int layout;
    private final String[] keys;
    private final int[] textViewIds;
    private final SimpleAdapter.ViewBinder viewBinder;

    public JSONArrayAdapter(Context context, JSONArray array, int layout, String[] keys, int[] textViewIds,
                            SimpleAdapter.ViewBinder viewBinder) {
        this.context = context;
        this.array = array;
        this.layout = layout;
        this.keys = keys;
        this.textViewIds = textViewIds;
        this.viewBinder = viewBinder;
    }

    @Override
    public int getCount() {
        // A null array counts as empty, so the list shows no rows.
        return array == null ? 0 : array.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject gives null for an element that is not an object, and getView turns that
        // into empty texts.
        return array.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the array is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        JSONObject item = (JSONObject) getItem(position);
        for (int i = 0; i < keys.length; i++) {
            TextView textView = view.findViewById(textViewIds[i]);
            // optString gives "" for a missing key: for keys ["title"] and an item {}, the title
            // view is cleared rather than keeping a recycled row's old text.
            String text = item == null ? "" : item.optString(keys[i]);
            // When the binder returns true it has set the view itself; otherwise, or with no
            // binder, the text is set as is. The same string is passed as both the data and its
            // text form.
            if (viewBinder == null || !viewBinder.setViewValue(textView, text, text)) {
                textView.setText(text);
            }
        }
        return view;
    }
}
