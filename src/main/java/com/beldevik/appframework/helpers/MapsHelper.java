/*
 * Draws store pins on a Google map, each labelled with its fuel price, and handles the map's info
 * windows, camera framing and navigation intents. setPins clears the map, adds one marker per
 * store and returns a marker-to-store map that the info-window adapter reads when a window is
 * shown. Each pin bitmap is a copy of one base image (the pin background with an icon) with the
 * price text drawn on it. Bitmaps are cached by their label text, so stores that show the same
 * price share one descriptor. The adapter records the shown store's id in selectionId, and the
 * info-window click listener reads it to open StoreDetailsActivity.
 */
package com.beldevik.appframework.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.beldevik.appframework.R;
import com.beldevik.appframework.stores.StoreData;
import com.beldevik.appframework.stores.StoreDetailsActivity;
import com.beldevik.appframework.stores.StoresHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapsHelper {
    /**
     * Keyed by the price label without "$", for example "3.45⁹" or "n/a". Created once, with a
     * capacity equal to the number of stores in the first setPins call that has stores; later
     * calls keep that capacity.
     */
    private static LruCache<String, BitmapDescriptor> bitmapCache;
    private final static boolean DONT_SHOW_PRICES_ON_MAP = false;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 12323;
    /**
     * Written each time an info window is drawn and read by the click listener, so a click opens
     * the store whose window was drawn most recently.
     */
    private static String selectionId;
    /**
     * Built once by drawBaseMapPin on first use and then only copied, so each label draws on a
     * fresh copy of an unchanged base.
     */
    private static Bitmap baseImage;

    /**
     * Returns null for a null context and an empty map for a null or empty store list. A store
     * whose marker throws while being built is logged and left out of both the map and the result.
     */
    public static Map<Marker, StoreData> setPins(final Activity context, GoogleMap map, List<StoreData> stores, final String fuelGrade, boolean zoomToFit) {
        if (context == null) {
            return null;
        }
        final Map<Marker, StoreData> markerStoreDataMap = new HashMap<>();

        //map setup
        map.clear();
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);
        // Requires location permission to be granted already. It runs before the empty-list check,
        // so the location layer is on even when there are no stores.
        map.setMyLocationEnabled(true);


        if (stores == null || stores.size() == 0) {
            return markerStoreDataMap;
        }

        if (bitmapCache == null) {
            bitmapCache = new LruCache<>(stores.size());
        }

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        for (StoreData store : stores) {
            try {
                double lat = store.getLat();
                double lng = store.getLon();

                boundsBuilder.include(new LatLng(lat,lng));

                // The label is the formatted price with "$" removed, so "$3.45⁹" becomes "3.45⁹";
                // a store without a price gets "n/a".
                String markerText = PricesHelper.regularPriceAsString(store.getId(), fuelGrade, context).replace("$", "");

                BitmapDescriptor icon = bitmapCache.get(markerText);

                if (icon == null) {
                    icon = BitmapDescriptorFactory.fromBitmap(
                            drawTextToBitmap(
                                    context,
                                    context.getResources().getDrawable(R.drawable.map_pin_bg),
                                    markerText
                            ));

                    bitmapCache.put(markerText, icon);
                }


                Marker marker = map.addMarker(new MarkerOptions()
                        .title(store.title())
                        .snippet(store.getAddress())
                        .position(new LatLng(lat, lng))
                        .icon(icon));

                // Anchors the info window at the horizontal centre of the pin and 10% down from
                // its top.
                marker.setInfoWindowAnchor(.5f, 0.1f);

                // Each pass of the loop installs an adapter that behaves the same and replaces the
                // previous one. The adapter looks the store up in markerStoreDataMap when the
                // window is shown, so the last one installed serves every marker.
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        View markerView = context.getLayoutInflater().inflate(R.layout.marker_info_window, null, false);
                        StoreData infoStore = markerStoreDataMap.get(marker);
                        ((TextView) markerView.findViewById(R.id.lbl_title)).setText(infoStore.title());
                        ((TextView) markerView.findViewById(R.id.lbl_address)).setText(infoStore.getAddress());
                        TextView lblDistance = markerView.findViewById(R.id.lbl_distance);
                        // A null check lets the info-window layout leave out the distance label.
                        if (lblDistance != null) {
                            lblDistance.setText(infoStore.getDistanceFromCurrentFormatted(context));

                        }

                        selectionId = infoStore.getId();

                        ((TextView) markerView.findViewById(R.id.tvPrice)).setText(
                                PricesHelper.regularPriceAsString(infoStore.getId(), fuelGrade,
                                        context));
                        // Because getInfoWindow returns a full custom view, the default frame is
                        // not used, and getInfoContents returning null has no effect here.
                        return markerView;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });

                markerStoreDataMap.put(marker, store);
            } catch (Exception e) {
                Log.e(null, "unable to create marker for store: " + store, e);
            }
        }

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                final Intent intent = new Intent(context, StoreDetailsActivity.class);
                intent.putExtra("storeId", selectionId);
                context.startActivityForResult(intent, StoreDetailsActivity.REQUEST_CODE_STARTED_FROM_MAP_INFO);
            }
        });

        if (zoomToFit && stores != null && stores.size() > 0) {
            LatLngBounds bounds = boundsBuilder.build();
            // With explicit width and height, the bounds update does not depend on the map view's
            // measured size; the camera fits the stores as if the map were 320dp square with a
            // 30dp margin.
            int margin = LayoutUtils.dp2px(30, context);
            int mapSize = LayoutUtils.dp2px(320, context);

            // A single store has bounds that are one point, so it is centred at a fixed zoom level
            // of 11 instead.
            if (stores.size() == 1) {
                StoreData store = stores.get(0);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(store.getLat(), store.getLon()), 11));
            } else {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapSize, mapSize, margin));
            }
        }

        return markerStoreDataMap;
    }

    /**
     * Resolves the store whose info window was last drawn; returns null before any window has been
     * shown.
     */
    private static StoreData getSelection() {
        String selectionId = MapsHelper.selectionId;
        if (selectionId == null) {
            return null;
        }
        return StoresHelper.storeDataforId(selectionId);
    }



    /**
     * The bitmap size is the drawable's intrinsic size divided by the screen density and rounded
     * up, so a 96px intrinsic width at density 3 gives a 32px bitmap. The background is stretched
     * to fill the bitmap. The icon is then drawn inset by ceil(density) pixels on each side. Its
     * square bounds take both their width and height from the bitmap's width.
     */
    private static Bitmap drawBaseMapPin(Context context) {
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;

        Drawable background = resources.getDrawable(R.drawable.map_pin_bg);
        if (background==null) {
            throw new NullPointerException("map_pin_bg can't be loaded");
        }
        Bitmap bitmap = Bitmap.createBitmap((int)Math.ceil(background.getIntrinsicWidth()/scale), (int)Math.ceil(background.getIntrinsicHeight()/scale), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        background.draw(canvas);

        int border = (int)Math.ceil(1*scale);
        Drawable drawable = context.getResources().getDrawable(R.drawable.aa_icon_map);
        if (drawable==null) {
            throw new NullPointerException("aa_icon_map can't be loaded");
        }
        drawable.setBounds(border, border, bitmap.getWidth()-border, bitmap.getWidth()-border);
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Draws on a mutable copy of baseImage so the cached base stays unlabelled. The text is scaled
     * to 80% of the bitmap width and centred horizontally, with its baseline at 84% of the height.
     * For a 32px-wide pin the text is about 25.6px wide, and x = (32 − text width) / 2.
     */
    private static Bitmap drawTextToBitmap(Context context, Drawable drawable, String text) {

        float scale = context.getResources().getDisplayMetrics().density;
        if (baseImage == null) {
            baseImage = drawBaseMapPin(context);
        }


        Bitmap bitmap = baseImage.copy(baseImage.getConfig(), true);
        Canvas canvas =  new Canvas(bitmap);


        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(R.color.color_2));
        // text size in pixels
        setTextSizeForWidth(paint, canvas.getWidth() * .8f, text);


        // draw text to the Canvas center
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int x = (bitmap.getWidth() - bounds.width())/2;

        float y = bitmap.getHeight() * .84f;


        canvas.drawText(text, x, y, paint);


        return bitmap;
    }



    /**
     * Text width grows roughly linearly with text size, so one measurement at 48 gives the scale.
     * For example, text measuring 96px at size 48 with a desired width of 25.6 gets 48 × 25.6 / 96
     * = 12.8.
     */
    private static void setTextSizeForWidth(Paint paint, float desiredWidth, String text) {

        // Pick a reasonably large value for the test. Larger values produce
        // more accurate results, but may cause problems with hardware
        // acceleration.
        final float testTextSize = 48f;
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);



        // Calculate the desired size as a proportion of our testTextSize.
        float desiredTextSize = testTextSize * desiredWidth / bounds.width();

        // Set the paint for that size.
        paint.setTextSize(desiredTextSize);
    }

    /**
     * Starts turn-by-turn navigation to the coordinates through a google.navigation URI, encoded
     * as "lat,lon". If no app handles the intent, it shows a dialog instead of throwing.
     */
    public static void directions(Context context, String label, double lat, double lon) {
        Uri mapURI = Uri.parse("google.navigation:?q="+Uri.encode(lat+","+lon));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapURI);

        try {
            context.startActivity(mapIntent);
        } catch(ActivityNotFoundException e) {
            String failureMsg = "Please install a maps or navigation app to get directions!";
            LayoutUtils.showDialog(context, failureMsg);

        }
    }


}
