/* Stand-in for the Google Maps SDK (not served by any registry here): keeps markers, listeners and the camera target, draws nothing. */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    /**
     * Always returns 0 and initializes nothing.
     */
    public static int initialize(Context context) {
        return 0;
    }
}
