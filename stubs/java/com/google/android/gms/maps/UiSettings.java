/* Stand-in for the Google Maps SDK (not served by any registry here): keeps markers, listeners and the camera target, draws nothing. */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
