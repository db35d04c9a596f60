/* Stand-in for the Google Maps SDK (not served by any registry here): keeps markers, listeners and the camera target, draws nothing. */
package com.google.android.gms.maps.model;

public final class Marker {
    final MarkerOptions options;
    float anchorU, anchorV;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void setInfoWindowAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }
}
