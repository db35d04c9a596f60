/*
 * Opens OffersFragment on the main screen and waits until its WebView has been given HTML through
 * loadData. Then it checks that the page has exactly two img tags and that each one's URL answers
 * 200 with image/png.
 */
package com.beldevik.appframework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** J14 offers: a page with one image per offer. */
public class OffersTest extends AppTestCase {

    @Test
    public void showsAPageWithOneImagePerOffer() throws Exception {
        MainActivity main = startMain();
        main.setMainContentFragment(new OffersFragment());
        // The WebView is looked up in the content fragment's own view.
        WebView webView = (WebView) content(main).getView().findViewById(R.id.webView);
        waitFor("the offers page", () -> shadowOf(webView).getLastLoadData() != null);
        String page = shadowOf(webView).getLastLoadData().data;
        List<String> images = new ArrayList<>();
        // Only img tags whose src is single-quoted and comes last in the tag are counted.
        Matcher src = Pattern.compile("<img [^>]*src='([^']+)'>").matcher(page);
        while (src.find()) images.add(src.group(1));
        assertEquals(page, 2, images.size());
        for (String image : images) { // each one served as a picture
            // Plain HTTP requests go straight to the image URLs, outside the app's own code.
            HttpURLConnection get = (HttpURLConnection) new URL(image).openConnection();
            assertEquals(image, 200, get.getResponseCode());
            assertEquals("image/png", get.getContentType());
        }
    }
}
