/*
 * An ArrayAdapter that renders Parse coupon objects as rows holding a title, a description and an
 * optional thumbnail image, all read from the list passed to the constructor.
 */
package com.beldevik.appframework.coupons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.beldevik.appframework.R;
import com.beldevik.appframework.helpers.ImageViewAsyncLoad;

import java.util.ArrayList;
import java.util.List;

class CouponsAdapter extends ArrayAdapter {

    /**
     * The same list handed to the base adapter; count and items are read from it, and getView
     * casts each element to ParseObject, so a non-ParseObject element fails there with a
     * ClassCastException.
     */
    private List<ParseObject> coupons = new ArrayList<>();

    public CouponsAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List coupons) {
        super(context, resource, coupons);
        this.coupons = coupons;
    }

    @Override
    public int getCount() {
        return coupons.size();
    }

    @Nullable
    @Override
    public Object getItem(int position) {
        return coupons.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // All rows share one view type, so a recycled view can be a plain TextView without the
        // item layout's children; only views of the item layout are reused.
        if (convertView == null || (convertView instanceof TextView)) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupons_list_item, parent, false);
        }

        ParseObject coupon = (ParseObject) getItem(position);

        String title = coupon.getString("title");
        String description = coupon.getString("description");


        ((TextView) convertView.findViewById(R.id.lbl_title)).setText(title);
        ((TextView) convertView.findViewById(R.id.lbl_description)).setText(description);

        ParseFile imageFile = coupon.getParseFile("thumbnail");
        // The thumbnail is optional. With none, no URL clears a recycled row's image and cancels
        // its pending load.
        if (imageFile != null) {
            String url = imageFile.getUrl();
            ImageViewAsyncLoad.loadImageAsync(convertView.findViewById(R.id.imageView), url, null);
        } else {
            ImageViewAsyncLoad.loadImageAsync(convertView.findViewById(R.id.imageView), null, null);
        }

        return convertView;
    }
}
