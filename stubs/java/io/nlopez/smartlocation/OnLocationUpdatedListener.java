/* Stand-in for io.nlopez.smartlocation (not served here): location fixes from the platform LocationManager. */
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);
}
