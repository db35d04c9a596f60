/*
 * Callback pair receiving a location fix or the error that prevented one.
 */
package com.beldevik.appframework.helpers;

import android.location.Location;

public interface LocationListener {
    public void fix(Location location);
    public void error(Throwable e);
}
