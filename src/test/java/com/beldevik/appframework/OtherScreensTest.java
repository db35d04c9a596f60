/*
 * Drives three groups of screens through Robolectric: the contact screen's mail and phone buttons,
 * the tobacco offers screen, and the web-page and modal screens. Each test starts the main
 * activity and opens a screen by its menu name. It then reads what the screen did from
 * Robolectric's shadows: the next started intent, the WebView's last loaded URL or data, or the
 * latest alert dialog. The tobacco test depends on its order of steps: a logged-out visit, then a
 * log-in, then a visit with no location fix, then one given a fix, since each step changes what
 * the next visit shows.
 */
package com.beldevik.appframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldevik.appframework.agerestrict.KMAROFragment;
import com.beldevik.appframework.agerestrict.KMAROHelper;
import com.beldevik.appframework.midwest.ContactUsFragment;
import com.beldevik.appframework.midwest.FastBackRewardsHelper;
import com.parse.ParseInstallation;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** J17 contact us, J18 tobacco offers, J19 the web and modal screens. */
public class OtherScreensTest extends AppTestCase {

    /**
     * The offers, privacy and help screens all keep their WebView under the same id, so one lookup
     * serves each of them.
     */
    private static WebView webView(View screen) {
        return (WebView) screen.findViewById(R.id.webView);
    }

    @Test
    public void contactUsMailsAndCalls() throws Exception {
        MainActivity main = startMain();
        main.selectMenuItemByName("CONTACT US");
        View screen = content(main).getView();
        // The button starts an activity, which Robolectric records instead of launching, so
        // getNextStartedActivity returns that intent and takes it off the queue.
        screen.findViewById(R.id.butMail).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:support@loyalty-app.example", mail.getDataString());
        // The mail intent was already taken off the queue, so the next started activity is the
        // phone one.
        screen.findViewById(R.id.butPhone).performClick();
        assertEquals("tel:1-800-555-0100", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void tobaccoOffersNeedTheLogInAndTheLocation() throws Exception {
        MainActivity main = startMain();
        main.selectMenuItemByName("tobacco offers");
        View screen = content(main).getView();
        // Eleven seconds outlasts the location wait, which LocationHelperTest shows ends between
        // nine and eleven seconds; logged out, the screen must neither load a page nor raise the
        // location alert.
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS); // logged out: the message stays
        assertTrue(shadowOf(webView(screen)).getLastLoadData().data.contains("Please log in to your Loyalty Club account"));
        // The log-in message arrives through loadData, so no URL has been loaded.
        assertNull(shadowOf(webView(screen)).getLastLoadedUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A one-element array lets the anonymous callback set a flag the test can read, since
        // captured locals must be effectively final.
        final boolean[] loggedIn = {false};
        FastBackRewardsHelper.logIn(main, "alice", "secret1", new FastBackRewardsHelper.CallbackS() {
            @Override
            public void success(String token) {
                loggedIn[0] = true;
            }

            @Override
            public void failure(String message, Exception reason) {
            }
        });
        // The log-in completes asynchronously, so the test waits on the flag before going on.
        waitFor("the log-in", () -> loggedIn[0]);
        // Going home and back builds a fresh offers screen that sees the logged-in state.
        main.goHome(null);
        settle(100);
        // The first visit used lower case and this one capitals, and the test expects both
        // spellings to open the screen.
        main.selectMenuItemByName("TOBACCO OFFERS");
        View unlocated = content(main).getView();
        // No location is given this time, so after the wait the screen shows the location alert
        // and hides its progress bar.
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS); // no location fix
        assertEquals("The app couldn't obtain your location. Please check permissions, and try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, unlocated.findViewById(R.id.progressBar).getVisibility());
        main.goHome(null);
        settle(100);
        main.selectMenuItemByName("TOBACCO OFFERS");
        // A third visit is needed because the previous screen already gave up waiting for a fix.
        KMAROFragment offers = (KMAROFragment) content(main);
        giveLocation(38.5, -90.4);
        String url = shadowOf(webView(offers.getView())).getLastLoadedUrl();
        // The pattern escapes the dots and the question mark; the s parameter matches any run of
        // eight or more characters without an ampersand, and the coordinates appear exactly as
        // given.
        assertTrue(url, url.matches("https://loyalty-club\\.example/tobacco\\.php\\?s=[^&]{8,}&lat=38\\.5&lon=-90\\.4"));

        // The external window also waits for a fix before it starts the browser intent, so the
        // location is given again after this call.
        KMAROHelper.openExternalWindow(main);
        giveLocation(38.5, -90.4);
        Intent browser = shadowOf(main).getNextStartedActivity();
        // The expected link ends with the current Parse installation id, so it is built from the
        // installation rather than written out in full.
        assertEquals("https://offer.tobc.co/offerviewer/redirect.aspx?&property_code=YOUR_PROPERTY_CODE&lat=38.5&lon=-90.4&distribService=sms&distribTarget="
                + ParseInstallation.getCurrentInstallation().getInstallationId(), browser.getDataString());
    }

    @Test
    public void webScreensLoadTheirPageAndModalsHostTheirFragment() throws Exception {
        MainActivity main = startMain();
        main.selectMenuItemByName("PRIVACY POLICY");
        WebViewFragment privacy = (WebViewFragment) content(main);
        WebView web = webView(privacy.getView());
        assertEquals("https://content.example/app/privacy.html", shadowOf(web).getLastLoadedUrl());
        // The client is taken from the shadow and called directly, as the WebView would call it on
        // a page load or a tapped link.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, "https://content.example/app/privacy.html");
        assertEquals(View.GONE, privacy.getView().findViewById(R.id.progressBar).getVisibility());
        // A tel link is taken over by the client, which returns true and starts an activity for
        // it, while an ordinary https link returns false and stays in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:555-0100"));
        assertEquals("tel:555-0100", shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, "https://content.example/app/other.html"));
        // With checkActivities on, Robolectric refuses intents that no activity resolves, so the
        // sms link finds no handler and the client shows its no-app alert.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a tablet: nothing sends texts
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:555-0100"));
        settle(50);
        assertEquals("No app on your system can open this link.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Turned off again so the later intents in this test start without a registered handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Saving into a bundle and handing it to a new fragment's onActivityCreated checks that
        // the URL survives a restore.
        Bundle saved = new Bundle();
        privacy.onSaveInstanceState(saved);
        WebViewFragment restored = new WebViewFragment();
        restored.onActivityCreated(saved);
        assertEquals("https://content.example/app/privacy.html", restored.URL);

        Intent page = new Intent(main, WebViewActivity.class).putExtra("url", "https://content.example/app/page.html");
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, page).setup();
        // recreate tears the activity down and builds it again, so the URL and the help fragment
        // below must come back after a rebuild.
        controller.recreate();
        WebViewActivity webActivity = controller.get();
        assertEquals("https://content.example/app/page.html", webActivity.getUrl());
        // The page is hosted in a fragment tagged helpFragment and is found by that tag.
        HelpFragment help = (HelpFragment) webActivity.getSupportFragmentManager().findFragmentByTag("helpFragment");
        assertEquals("https://content.example/app/page.html", shadowOf(webView(help.getView())).getLastLoadedUrl());
        // On this activity goHome finishes it instead of switching content.
        webActivity.goHome(null);
        assertTrue(webActivity.isFinishing());

        // present starts the modal for a result, passing the fragment class and a key-value pair
        // that reaches the fragment as its arguments.
        PresentModalActivity.present(main, ContactUsFragment.class, "source", "test");
        ShadowActivity.IntentForResult modal = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PresentModalActivity.REQUEST_CODE, modal.requestCode);
        // The recorded intent is given to a fresh activity, as the system would do after
        // startActivityForResult.
        PresentModalActivity presented = Robolectric.buildActivity(PresentModalActivity.class, modal.intent).setup().get();
        ContactUsFragment hosted = (ContactUsFragment) content(presented);
        assertEquals("test", hosted.getArguments().getString("source"));
        assertNotNull(presented.findViewById(R.id.butMail));
        presented.dismiss(null);
        assertTrue(presented.isFinishing());
    }
}
