/*
 * Gets one location fix for the caller after making sure fine-location permission is granted, and
 * reports either the fix or an error to a LocationListener. Once permission is granted, oneFix
 * starts a one-shot SmartLocation request and schedules a timeout check on a Handler. A Semaphore
 * that starts with no free permit connects the two callbacks: the fix callback releases a permit,
 * and the timeout check tries to take it. If no permit is there, the check stops the request and
 * reports a TimeoutException. A denied permission, or an exception thrown while setting up, also
 * goes to listener.error.
 */
package com.beldevik.appframework.helpers;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;

public class LocationHelper {
	/**
	 * Seconds to wait for a fix before the request is stopped; the timeout error message quotes
	 * the same value.
	 */
	private final static int oneFixTimeoutSeconds = 10;

    public static void oneFix(final Activity context, final LocationListener listener) {
        try {
            // Created with one permit and drained at once, so the acquire never blocks and the
            // timeout check fails unless the fix callback has put a permit back.
            final Semaphore semaphore = new Semaphore(1);
            semaphore.acquire();
            ifLocationPermission(context, new Runnable() {
                @Override
                public void run() {
                    final SmartLocation.LocationControl locationControl = SmartLocation.with(context).location().oneFix();

                    locationControl.start(new OnLocationUpdatedListener() {
                        @Override
                        public void onLocationUpdated(Location location) {
                            listener.fix(location);
                            // Releasing after the listener call lets the later tryAcquire succeed,
                            // so the timeout branch stays silent once a fix has arrived.
                            semaphore.release();
                        }
                    });

                    // new Handler() binds to the Looper of the thread running this callback, which
                    // is the thread that called check(). That thread must have a Looper, and the
                    // check runs on it 10 × 1000 = 10000 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!semaphore.tryAcquire()) {
                                locationControl.stop();
                                listener.error(new TimeoutException("Getting a location fix took too long for the specified timeout of " + oneFixTimeoutSeconds + " seconds"));
                            }
                        }
                    }, oneFixTimeoutSeconds * 1000);

                }
            }, new Runnable() {
                @Override
                public void run() {
                    listener.error(new Exception("location permission denied"));
                }
            });

        } catch (Exception e) {
            Log.e("LocationHelper", "Error while trying to get location", e);
            listener.error(e);
        }
    }

    /**
     * Runs the runnable only when permission is granted; a denial does nothing, because no denial
     * runnable is passed.
     */
    public static void ifLocationPermission(final Activity activity, Runnable runnable) {
        ifLocationPermission(activity, runnable, null);
    }

    private static void ifLocationPermission(final Activity activity, final Runnable yesRunnable, final Runnable noRunnable) {
        Dexter.withActivity(activity)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new BasePermissionListener() {
                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                        if (yesRunnable != null) yesRunnable.run();
                    }

                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                        if (noRunnable != null) noRunnable.run();
                    }
                })
                .onSameThread().check();
    }

}
