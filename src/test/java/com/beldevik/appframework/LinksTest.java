/*
 * Checks handleLink's routes on a running main screen. It also checks that the drawer header's
 * social buttons each open WebViewActivity for a different host and each log a socialLinkClicked
 * event. Analytics are checked through Parse's offline command files: holdEventuallyCommands marks
 * the eventually queue disconnected before the app starts, and heldCommands joins whatever was
 * written to disk.
 */
package com.beldevik.appframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldevik.appframework.coupons.CouponDetailsFragment;
import com.beldevik.appframework.helpers.BeldevikApp;
import com.beldevik.appframework.midwest.DealsFragment;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** J16 links: handleLink's routes and the drawer header's social buttons, each tracked. */
public class LinksTest extends AppTestCase {

    /** Holds Parse's queue of "eventually" commands (analytics go there) offline, so they stay on disk to be read. */
    private void holdEventuallyCommands() throws Exception {
        // getEventuallyQueue is private to Parse, so it is reached by reflection and called as a
        // static method.
        Method queue = Parse.class.getDeclaredMethod("getEventuallyQueue");
        queue.setAccessible(true);
        Object commands = queue.invoke(null);
        // The method is looked up on the queue's runtime class; passing false keeps the queued
        // commands in the cache files.
        Method connected = commands.getClass().getMethod("setConnected", boolean.class);
        connected.setAccessible(true);
        connected.invoke(commands, false);
    }

    private String heldCommands() throws Exception {
        StringBuilder all = new StringBuilder();
        // Every file in the CommandCache folder of the app's Parse directory is read as UTF-8 and
        // appended in listing order.
        File[] files = new File(app().getDir("Parse", 0), "CommandCache").listFiles();
        for (File file : files) all.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        return all.toString();
    }

    private Intent started(MainActivity main) {
        // Each call takes the next started intent off the shadow's queue, so calls must follow the
        // starts one for one.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void linksGoToTheirScreensAndSocialButtonsToTheirPages() throws Exception {
        // Done before startMain, so even the first events stay on disk.
        holdEventuallyCommands();
        MainActivity main = startMain();

        BeldevikApp.handleLink(main, "zgn-screen:Deals");
        assertTrue(content(main) instanceof DealsFragment);

        // Looks the coupon up on the server by its title to get the id for the link.
        ParseObject coupon = ParseQuery.getQuery("Coupon").whereEqualTo("title", "Two Donuts for $1").getFirst();
        BeldevikApp.handleLink(main, "zgn-coupon://" + coupon.getObjectId());
        assertTrue(content(main) instanceof CouponDetailsFragment);
        TextView title = main.findViewById(R.id.lbl_title);
        // Passes only if the fragment is shown before the coupon has loaded.
        assertEquals("", title.getText().toString()); // shown at once, filled when the coupon comes
        waitFor("the coupon", () -> "Two Donuts for $1".equals(title.getText().toString()));

        BeldevikApp.handleLink(main, "https://content.example/news.html");
        Intent web = started(main);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://content.example/news.html", web.getStringExtra("url"));
        // Schemes other than http and https must go out as ACTION_VIEW with the link as the data.
        for (String link : new String[]{"mailto:someone@mail.example", "tel:5550100"}) {
            BeldevikApp.handleLink(main, link);
            Intent out = started(main);
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(link, out.getDataString());
        }

        // The header's second child holds the social buttons, and each one is tapped in turn.
        ViewGroup socialButtons = (ViewGroup) ((ViewGroup) drawer(main).getHeader()).getChildAt(1);
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < socialButtons.getChildCount(); i++) {
            socialButtons.getChildAt(i).performClick();
            Intent page = started(main);
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            pages.add(Uri.parse(page.getStringExtra("url")).getHost());
        }
        // Gives background work time to write its commands to disk before they are read.
        settle(300);
        String tracked = heldCommands();
        // Matches the serialized dimensions of each trackEvent call with category
        // socialLinkClicked and captures its action.
        Matcher social = Pattern.compile("\\{\"category\":\"socialLinkClicked\",\"action\":\"(\\w+)\"\\}").matcher(tracked);
        Set<String> actions = new HashSet<>();
        while (social.find()) { // one per button, naming its page
            actions.add(social.group(1));
            // The lower-cased action plus ".com" must occur in the list of opened hosts: for
            // example, action Example matches host example.com.
            assertTrue(pages + " " + social.group(1), pages.toString().contains(social.group(1).toLowerCase() + ".com"));
        }
        // Five distinct actions and five distinct hosts, one of each per button.
        assertEquals(tracked, 5, actions.size());
        assertEquals(5, new HashSet<>(pages).size());
        // Opening Deals through the zgn-screen link must also have logged a content view named
        // DEALS.
        assertTrue(tracked, tracked.contains("\"name\":\"DEALS\""));
    }
}
