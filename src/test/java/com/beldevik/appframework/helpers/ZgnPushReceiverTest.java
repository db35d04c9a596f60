/*
 * Sends two Parse push broadcasts to the app's own package. A receive with a title and alert in
 * com.parse.Data must post one notification carrying both. An open with no data must not crash the
 * test; instead a NullPointerException is expected among the log entries under the Crashlytics
 * tag.
 */
package com.beldevik.appframework.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.beldevik.appframework.AppTestCase;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** J21: ZgnPushReceiver takes Parse's push broadcasts and swallows a NullPointerException from them. */
public class ZgnPushReceiverTest extends AppTestCase {

    @Test
    public void showsAPushAndSwallowsANullPointerException() throws Exception {
        app().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("com.parse.Data", "{\"title\":\"Prices\",\"alert\":\"Prices dropped today\"}"));
        settle(200);
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Prices", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Prices dropped today", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        // opened without its data: Parse's receiver reads the JSON of a null string
        app().sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(app().getPackageName()));
        settle(200);
        boolean logged = false;
        // The loop ORs over all entries, so one NullPointerException anywhere under the tag is
        // enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) logged |= item.throwable instanceof NullPointerException;
        assertTrue(logged);
    }
}
