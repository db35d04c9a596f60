/* Stand-in for the Google Maps SDK (not served by any registry here): keeps markers, listeners and the camera target, draws nothing. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }

    /** The camera goes to the centre of the bounds; the zoom is not worked out (nothing is drawn). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        // The width, height and padding arguments are ignored.
        return new CameraUpdate(new CameraPosition(bounds.getCenter(), -1));
    }
}
