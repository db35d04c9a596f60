package com.beldevik.appframework.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.beldevik.appframework.AppTestCase;
import com.beldevik.appframework.MainActivity;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

/** J20 one location fix: the fix, or an error after ten seconds. */
public class LocationHelperTest extends AppTestCase {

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
        assertEquals(38.5, ((BeldevikApp) main.getApplication()).getUserLocation().latitude, 1e-9);
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
        assertNull(result.error);

        Result none = new Result();
        LocationHelper.oneFix(main, none);
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS);
        assertNull(none.error);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(none.error instanceof TimeoutException);
        assertNull(none.fix);
    }
}
