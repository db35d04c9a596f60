/*
 * Checks the small helpers on their own: the Cache with its lifetimes and lists,
 * SharedPrefsHelper's typed values, lists and JSON arrays, and BarcodeHelper's refusal of invalid
 * codes. It also checks how FastBackRewardsHelper reads dates in the /Date(...)/ form and how
 * LayoutUtils chooses between a dialog and a toast. Each test calls the helpers directly with the
 * application or the main activity as context.
 */
package com.beldevik.appframework.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.beldevik.appframework.AppTestCase;
import com.beldevik.appframework.MainActivity;
import com.beldevik.appframework.midwest.FastBackRewardsHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J22: the rules of the helpers the jobs rest on. */
public class HelpersTest extends AppTestCase {

    @Test
    public void cacheEntriesExpireUnlessNever() throws Exception {
        // The third argument is a lifetime: an entry given 1 must be gone after a five millisecond
        // sleep, while one given NEVER stays.
        Cache.put("soon", "a", 1);
        Cache.put("kept", "b", Cache.NEVER);
        Cache.add("list", "x", 1);
        Thread.sleep(5);
        assertNull(Cache.get("soon"));
        assertEquals("b", Cache.get("kept"));
        Cache.add("list", "y", Cache.ONE_MINUTE); // an expired list starts afresh
        assertEquals(Collections.singletonList("y"), Cache.get("list"));
        // add without a lifetime appends to the live list and keeps the order of the items.
        Cache.add("list", "z");
        assertEquals(Arrays.asList("y", "z"), Cache.get("list"));
        Cache.remove("list");
        assertNull(Cache.get("list"));
        ((BeldevikApp) app()).onLowMemory();
        // The low-memory call just before clears the cache, so even the NEVER entry is gone.
        assertNull(Cache.get("kept"));
    }

    @Test
    public void sharedPrefsKeepValuesListsAndJson() throws Exception {
        SharedPrefsHelper.put("s", "text", app());
        SharedPrefsHelper.put("i", 7, app());
        SharedPrefsHelper.put("l", 8L, app());
        SharedPrefsHelper.put("b", true, app());
        assertEquals("text", SharedPrefsHelper.get("s", app()));
        assertEquals(7, SharedPrefsHelper.getInt("i", app(), 0));
        assertEquals(8L, SharedPrefsHelper.getLong("l", app(), 0));
        assertTrue(SharedPrefsHelper.getBoolean("b", app(), false));
        // A missing key gives back the default passed in.
        assertEquals(-1L, SharedPrefsHelper.getLong("missing", app(), -1));

        SharedPrefsHelper.put("list", Arrays.asList("a", "b"), app());
        assertEquals(Arrays.asList("a", "b"), SharedPrefsHelper.getList("list", app()));
        // An empty list reads back as empty, and a key never set also reads as an empty list
        // rather than null.
        SharedPrefsHelper.put("list", Collections.<String>emptyList(), app());
        assertTrue(SharedPrefsHelper.getList("list", app()).isEmpty());
        assertTrue(SharedPrefsHelper.getList("never", app()).isEmpty());

        SharedPrefsHelper.put("json", new JSONArray("[1,\"two\"]"), app());
        assertEquals("two", SharedPrefsHelper.getJSONArray("json", app()).getString(1));
        // Putting a null array makes the key read back as null.
        SharedPrefsHelper.put("json", (JSONArray) null, app());
        assertNull(SharedPrefsHelper.getJSONArray("json", app()));
        SharedPrefsHelper.remove("s", app());
        assertNull(SharedPrefsHelper.get("s", app()));
    }

    @Test
    public void barcodesAreDrawnOnlyForValidCodes() {
        // A valid UPC-A code gives a bitmap of the asked width, white at its left edge.
        Bitmap upc = BarcodeHelper.barcodeImageUPCA("045123000018", 300, 100);
        assertEquals(300, upc.getWidth());
        assertEquals(Color.WHITE, upc.getPixel(0, 50)); // the quiet zone
        assertNull(BarcodeHelper.barcodeImageUPCA("045123000019", 300, 100)); // wrong check digit
        assertNotNull(BarcodeHelper.barcodeImageEAN13("0712345678904", 300, 100));
        // A too-short EAN-13 code, an empty Code 128 text and a null code all give null instead of
        // a bitmap.
        assertNull(BarcodeHelper.barcodeImageEAN13("12345", 300, 100));
        assertNotNull(BarcodeHelper.barcodeImageCode128("CARD-42", 300, 100));
        assertNull(BarcodeHelper.barcodeImageCode128("", 300, 100));
        assertNull(BarcodeHelper.barcodeImageEAN13(null, 300, 100));
    }

    @Test
    public void microsoftJsonDatesAreRead() {
        // The forms with and without a zone offset give the same millisecond value, so the offset
        // does not shift the result.
        assertEquals(new Date(1422806400000L), FastBackRewardsHelper.dateFromMicrosoftJSONString("/Date(1422806400000-0700)/"));
        assertEquals(new Date(1422806400000L), FastBackRewardsHelper.dateFromMicrosoftJSONString("/Date(1422806400000)/"));
        // Null, empty text, the text null and a non-numeric value all give null.
        assertNull(FastBackRewardsHelper.dateFromMicrosoftJSONString(null));
        assertNull(FastBackRewardsHelper.dateFromMicrosoftJSONString(""));
        assertNull(FastBackRewardsHelper.dateFromMicrosoftJSONString("null"));
        assertNull(FastBackRewardsHelper.dateFromMicrosoftJSONString("/Date(soon)/"));
    }

    @Test
    public void dialogsNeedAnActivityElseAToastIsShown() throws Exception {
        final boolean[] dismissed = {false};
        // With the application as context no dialog can be shown, so the text appears as a toast
        // and the dismiss callback still runs.
        LayoutUtils.showDialog(app(), "from the application", () -> dismissed[0] = true);
        settle(50);
        assertEquals("from the application", ShadowToast.getTextOfLatestToast());
        assertTrue(dismissed[0]);

        MainActivity main = startMain();
        // An activity context gets a real alert dialog.
        LayoutUtils.showDialog(main, "from the screen");
        settle(50);
        assertEquals("from the screen", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // contains returns false for a null array rather than throwing.
        assertFalse(JSONHelper.contains(null, "x"));
        assertTrue(JSONHelper.contains(new JSONArray(Arrays.asList("a", "x")), "x"));
    }
}
