/*
 * Tests LocationHelper.oneFix, which asks for a single location and answers through a
 * LocationListener, either with fix or with error. Result records whichever callback runs, so the
 * test can check that only one side was set. The cases are a fix that is given, which also updates
 * the application's user location, no fix within the wait, and a permission the user denies
 * through Dexter.
 */
package com.beldevik.appframework.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import com.beldevik.appframework.AppTestCase;
import com.beldevik.appframework.MainActivity;
import com.beldevik.appframework.WebViewActivity;
import com.karumi.dexter.DexterActivity;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J20 one location fix: the fix, an error after ten seconds, or an error when the user says no. */
public class LocationHelperTest extends AppTestCase {

    /**
     * Both fields start null, so a null field means that callback never ran.
     */
    static class Result implements LocationListener {
        Location fix;
        Throwable error;

        @Override
        public void fix(Location location) {
            fix = location;
        }

        @Override
        public void error(Throwable e) {
            error = e;
        }
    }

    @Test
    public void oneFixGivesTheFixOrAnErrorAfterTheTimeout() throws Exception {
        MainActivity main = startMain();
        Result result = new Result();
        LocationHelper.oneFix(main, result);
        giveLocation(38.5, -90.4);
        assertEquals(38.5, result.fix.getLatitude(), 1e-9);
        // The fix is also stored on the application as the user's location.
        assertEquals(38.5, ((BeldevikApp) main.getApplication()).getUserLocation().latitude, 1e-9);
        // Waiting past the timeout after a fix must not bring a late error.
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
        assertNull(result.error);

        Result none = new Result();
        LocationHelper.oneFix(main, none);
        // No error at nine seconds but a TimeoutException at eleven: the wait ends between the
        // two.
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS);
        assertNull(none.error);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(none.error instanceof TimeoutException);
        assertNull(none.fix);
    }

    @Test
    public void oneFixGivesAnErrorWhenTheUserDeniesTheLocation() throws Exception {
        // With the permission denied, Dexter must ask the user, which it does through its own
        // activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent page = new Intent(app(), WebViewActivity.class).putExtra("url", "https://content.example/app/page.html");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        Result result = new Result();
        LocationHelper.oneFix(activity, result);
        settle(200);
        Intent ask = shadowOf(activity).getNextStartedActivity(); // Dexter asks the user in its own activity
        // The recorded intent is started by hand so the permission request can be answered as a
        // denial.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // The reply uses the request code Dexter asked with, so that Dexter matches it to its
        // request.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        settle(200);
        assertEquals("location permission denied", result.error.getMessage());
        assertNull(result.fix);
    }
}
