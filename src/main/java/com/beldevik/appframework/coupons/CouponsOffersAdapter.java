/*
 * Splits Parse objects into coupons, those with a barcode, and promotions, those without, and
 * shows them as one list: a Coupons header, the coupons, a Promotions header, then the promotions.
 * getCount and getItem map each position onto that layout, and getView draws the headers as plain
 * gray TextViews and every other row with the coupon row layout. Input order is kept within each
 * section.
 */
package com.beldevik.appframework.coupons;

import android.content.Context;
import android.graphics.Color;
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

class CouponsOffersAdapter extends ArrayAdapter {

    private final static String couponsTitle = "Coupons";
    private final static String offersTitle = "Promotions";

    private List<ParseObject> coupons = new ArrayList<>();
    /**
     * Filled once in the constructor; the list given to the base ArrayAdapter is not used for
     * counts or items.
     */
    private List<ParseObject> promotions = new ArrayList<>();

    public CouponsOffersAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List coupons) {
        super(context, resource, coupons);
        // separate coupons and promos
        for (Object item : coupons) {
            if (((ParseObject) item).has("barcode")) {
                this.coupons.add((ParseObject) item);
            } else {
                this.promotions.add((ParseObject) item);
            }
        }
    }

    @Override
    public int getCount() {
        // The 2 counts the two header rows, which are present even when a section is empty; e.g. 2
        // coupons and 3 promotions give 7 rows, and 0 coupons puts the Promotions header at
        // position 1.
        return coupons.size() + promotions.size() + 2;
    }

    @Nullable
    @Override
    public Object getItem(int position) {
        // With 2 coupons: position 0 is the Coupons header, 1 and 2 are coupons 0 and 1, 3 is the
        // Promotions header, and 4 to 6 map to promotions 0 to 2 through position - 2 - 2.
        if (position == 0) {
            return couponsTitle;
        } else if (position < coupons.size() + 1) {
            return coupons.get(position - 1);
        } else if (position == coupons.size() + 1) {
            return offersTitle;
        } else {
            return promotions.get(position - coupons.size() - 2);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0 || position == coupons.size() + 1) { // coupons/promos titles
            // All rows share one view type, so a recycled view may be either kind; styling happens
            // only when a new TextView is inflated, and a reused one keeps it.
            if (!(convertView instanceof TextView)) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                convertView.setBackgroundColor(Color.LTGRAY);
                ((TextView)convertView).setTextColor(Color.BLACK);
            }
            if (position == 0) {
                ((TextView)convertView).setText(couponsTitle);
            } else {
                ((TextView)convertView).setText(offersTitle);
            }
        } else {

            // A header TextView lacks the item layout's title, description and image views, so it
            // is replaced rather than reused.
            if (convertView == null || (convertView instanceof TextView)) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupons_list_item, parent, false);
            }

            // Positions outside the two header rows resolve to a ParseObject from one of the two
            // lists.
            ParseObject coupon = (ParseObject) getItem(position);

            String title = coupon.getString("title");
            String description = coupon.getString("description");


            ((TextView) convertView.findViewById(R.id.lbl_title)).setText(title);
            ((TextView) convertView.findViewById(R.id.lbl_description)).setText(description);

            ParseFile imageFile = coupon.getParseFile("thumbnail");
            if (imageFile != null) {
                String url = imageFile.getUrl();
                ImageViewAsyncLoad.loadImageAsync(convertView.findViewById(R.id.imageView), url, null);
            } else {
                // no URL clears a recycled row's image and cancels its pending load
                ImageViewAsyncLoad.loadImageAsync(convertView.findViewById(R.id.imageView), null, null);
            }

        }

        return convertView;
    }
}
