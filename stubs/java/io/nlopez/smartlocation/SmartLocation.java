/* Stand-in for io.nlopez.smartlocation (not served here): location fixes from the platform LocationManager. */
package io.nlopez.smartlocation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class SmartLocation {
    private final Context context;

    private SmartLocation(Context context) {
        this.context = context;
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context.getApplicationContext());
    }

    public LocationControl location() {
        return new LocationControl(context);
    }

    public static class LocationControl {
        private final LocationManager locationManager;
        private boolean oneFix;
        private LocationListener platformListener;

        LocationControl(Context context) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        public LocationControl oneFix() {
            oneFix = true;
            return this;
        }

        /** Listens on every enabled provider; with oneFix the first location ends the updates. */
        @SuppressLint("MissingPermission")
        public void start(final OnLocationUpdatedListener listener) {
            platformListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (oneFix) stop();
                    listener.onLocationUpdated(location);
                }
            };
            // Each platform provider that is enabled at this moment is asked, unlike the library's
            // default, which uses Google Play services location and falls back to LocationManager.
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, 0, 0, platformListener, Looper.getMainLooper());
            }
        }

        public void stop() {
            if (platformListener != null) locationManager.removeUpdates(platformListener);
        }
    }
}
