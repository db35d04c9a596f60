/*
 * Drives the rewards journeys end to end under Robolectric. Each test starts the main screen,
 * types into fields and clicks buttons, then polls with waitFor until the asynchronous replies
 * land, and only then checks text, visibility, dialogs and started intents. The private helpers at
 * the bottom carry the shared steps. logIn fills HOME's card and waits for a given points total.
 * message waits for the latest dialog, reads it and dismisses it. userId turns the helper's
 * callback into a return value. Assertions depend on the fixed accounts the server knows, such as
 * alice with 370 points and bob with 40.
 */
package com.beldevik.appframework.midwest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldevik.appframework.AppTestCase;
import com.beldevik.appframework.HomeFragment;
import com.beldevik.appframework.MainActivity;
import com.beldevik.appframework.PresentModalActivity;
import com.beldevik.appframework.R;
import com.beldevik.appframework.WebViewActivity;
import com.beldevik.appframework.helpers.SharedPrefsHelper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J4 log in on HOME, J5 sign-up modal, J6 log out, J7 rewards screen, J8 deals; against stubs/server's rewards API. */
public class RewardsTest extends AppTestCase {

    /** A normal permission, granted on install by a device; the log-in's saveEventually needs it. */
    @Test
    public void logInOnHomeShowsPointsAndBarcode() throws Exception {
        // Validation runs in two stages: a missing password is reported before any request is
        // made, and a wrong one is reported after the server rejects it.
        MainActivity main = startMain();
        View home = content(main).getView();
        type(home, R.id.tfRewardsLoginUsername, "bob");
        home.findViewById(R.id.butLogIn).performClick();
        assertEquals("Please enter your password!", message());
        type(home, R.id.tfRewardsLoginPassword, "wrong");
        home.findViewById(R.id.butLogIn).performClick();
        assertEquals("Invalid username or password", message());
        home.findViewById(R.id.butForgotPassword).performClick();
        // getNextStartedActivity consumes the recorded intent, so later checks only see activities
        // started after this point.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/passwordreset.php"));

        // The expected total "40" proves the session is bob's and not just any logged-in account.
        logIn(main, "bob", "secret2", "40");
        assertEquals(View.GONE, home.findViewById(R.id.notLoggedIn).getVisibility());
        // The barcode arrives by its own request after the points, so it is polled rather than
        // read at once.
        waitFor("barcode", () -> "0001234567895".equals(text(home, R.id.lblBarcode)));
        home.findViewById(R.id.rewardsCard).performClick(); // slides the card up
        // Advancing the main looper clock by a second lets the slide animation finish; without it
        // translationY could still be mid-way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, home.findViewById(R.id.rewardsCard).getTranslationY(), 0f);
        screenshot(main, "j4-home-logged-in");
        assertNotNull(((ImageView) home.findViewById(R.id.ivBarcode)).getDrawable());
    }

    @Test
    public void signUpWalksThePanelsRegistersAndThanks() throws Exception {
        MainActivity main = startMain();
        content(main).getView().findViewById(R.id.butSignUp).performClick();
        // The sign-up click only records an intent; building the modal from it with setup() runs
        // create, start and resume so its fragment has a view.
        PresentModalActivity modal = Robolectric.buildActivity(PresentModalActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View v = content(modal).getView();
        // The header's menu button is relabelled "Cancel" inside the modal, and it lives in the
        // window's decor view, not the fragment's view.
        assertEquals("Cancel", text(modal.getWindow().getDecorView(), R.id.butShowMenu));
        assertEquals(View.GONE, v.findViewById(R.id.panelNameEtc).getVisibility());

        // Produces ten digits that change from run to run, so each run registers a new number: for
        // example, a millisecond clock of 1234567890123 gives 567890123, so the number is
        // "9567890123".
        String mobile = String.format(Locale.US, "9%09d", System.currentTimeMillis() % 1000000000L);
        // Eight digits, so the ten-digit rule rejects it before the card is checked.
        type(v, R.id.tfMobile, "31455501");
        v.findViewById(R.id.butContinuePhoneCard).performClick();
        assertTrue(message().contains("10 digits"));
        type(v, R.id.tfMobile, mobile);
        type(v, R.id.tfCard, "0700000000001");
        v.findViewById(R.id.butContinuePhoneCard).performClick();
        assertEquals("We couldn't find that card number. Please check it and try again.", message());
        // A known card number is accepted, and the phone-and-card panel is swapped for the name
        // panel.
        type(v, R.id.tfCard, "0712345678904");
        v.findViewById(R.id.butContinuePhoneCard).performClick();
        waitFor("second panel", () -> v.findViewById(R.id.panelNameEtc).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, v.findViewById(R.id.panelPhoneCard).getVisibility());

        v.findViewById(R.id.butOptionalInfo).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.panelOptionalInfo).getVisibility());
        v.findViewById(R.id.tfBirthDate).performClick();
        // The date field opens a picker dialog; settling lets it show before it is fetched as the
        // latest dialog.
        settle(50);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 is May and the field then reads 05/17/1990.
        find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(1990, 4, 17);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(50);
        assertEquals("05/17/1990", text(v, R.id.tfBirthDate));
        screenshot(modal, "j5-optional-panel");
        // Continuing from the optional panel returns to the name panel rather than submitting.
        v.findViewById(R.id.butContinueOptional).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.panelNameEtc).getVisibility());

        // Built from the run's unique mobile number, so the e-mail is new on each run too.
        String email = "su" + mobile + "@example.com";
        type(v, R.id.tfFirstName, "Sam");
        type(v, R.id.tfLastName, "Tester");
        type(v, R.id.tfEmail, email);
        type(v, R.id.tfPassword, "pw12345");
        // Deliberately one character short, to trigger the mismatch dialog before a valid submit.
        type(v, R.id.tfPassword2, "pw1234");
        v.findViewById(R.id.cbEmail).performClick();
        v.findViewById(R.id.butSubmit).performClick();
        assertEquals("The passwords don't match!", message());
        type(v, R.id.tfPassword2, "pw12345");
        screenshot(modal, "j5-name-panel");
        v.findViewById(R.id.butSubmit).performClick();
        // The modal finishes itself on success; the thank-you dialog is checked after it closes.
        waitFor("the modal to close", modal::isFinishing);
        assertEquals("Thank you! Please check your email for confirmation", message());

        // The new account starts at 0 points, and its barcode is the card number entered at
        // sign-up.
        logIn(main, email, "pw12345", "0");
        waitFor("barcode", () -> "0712345678904".equals(text(content(main).getView(), R.id.lblBarcode)));

        // the reply to a second sign-up comes after its modal is gone, and still thanks on the main screen
        PresentModalActivity.present(main, FastBackSignUpFragment.class);
        // The controller is kept so the modal can be torn down before the sign-up reply arrives.
        ActivityController<PresentModalActivity> gone = Robolectric.buildActivity(PresentModalActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        View w = content(gone.get()).getView();
        // Swapping the leading 9 for an 8 keeps the same nine digits but gives a number that
        // differs from the first sign-up's.
        type(w, R.id.tfMobile, "8" + mobile.substring(1));
        w.findViewById(R.id.butContinuePhoneCard).performClick();
        type(w, R.id.tfFirstName, "Pat");
        type(w, R.id.tfLastName, "Tester");
        type(w, R.id.tfPassword, "pw12345");
        type(w, R.id.tfPassword2, "pw12345");
        w.findViewById(R.id.cbText).performClick();
        w.findViewById(R.id.butSubmit).performClick();
        // Destroying the modal before message() runs the looper means the reply is handled with
        // the modal already gone.
        gone.pause().stop().destroy();
        assertEquals("Thank you! Please check your email for confirmation", message());
    }

    @Test
    public void logOutFromTheRewardsHeader() throws Exception {
        MainActivity main = startMain();
        logIn(main, "alice", "secret1", "370");
        // The id is fetched through the helper's callback, tying the session to alice's account.
        assertEquals("100001", userId(main));
        content(main).getView().findViewById(R.id.butPoints).performClick();
        assertTrue(content(main) instanceof RewardsFragment);
        // The log-out button sits in the activity's header, not in the rewards fragment's own
        // view.
        View logOut = main.findViewById(R.id.header).findViewById(R.id.butLogOut);
        assertEquals(View.VISIBLE, logOut.getVisibility());
        logOut.performClick();
        settle(50);
        assertEquals("Do you really want to log out of your loyalty account?",
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        confirm();

        // Confirming clears both the logged-in state and the stored username and password.
        assertFalse(FastBackRewardsHelper.isLoggedIn(main));
        assertNull(SharedPrefsHelper.get("FBusername", main));
        assertNull(SharedPrefsHelper.get("FBpassword", main));
        View home = content(main).getView();
        assertTrue(content(main) instanceof HomeFragment);
        assertEquals(View.VISIBLE, home.findViewById(R.id.notLoggedIn).getVisibility());
        // With no session, HOME shows "n/a" in place of a points total.
        assertEquals("n/a", text(home, R.id.lblMyPoints));
        screenshot(main, "j6-logged-out");
        logIn(main, "bob", "secret2", "40");
        // A fresh log-in as bob yields his own id, so nothing from alice's session carries over.
        assertEquals("100002", userId(main));
    }

    @Test
    public void rewardsScreenShowsSavingsCashClubsAndPoints() throws Exception {
        MainActivity main = startMain();
        logIn(main, "alice", "secret1", "370");
        SharedPrefsHelper.put("kAUTH_TOKEN", "unknown-to-the-server", main); // each visit logs in again
        content(main).getView().findViewById(R.id.butClubs).performClick();
        View r = content(main).getView();
        waitFor("savings", () -> "$123.45".equals(text(r, R.id.lblSavings)));
        // Now minus 400 days (400 × 86 400 000 ms), formatted as MM/dd/yyyy, is the start date the
        // savings label must name.
        String since = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date(System.currentTimeMillis() - 400 * 86400000L));
        assertEquals("TOTAL SAVINGS\nSINCE " + since, text(r, R.id.lblSavingsSince));
        waitFor("fast cash", () -> "$3.70".equals(text(r, R.id.lblFastCash)));
        ListView list = r.findViewById(R.id.listView);
        // The adapter is replaced once the clubs load, so the wait checks both that it exists and
        // that it has two rows.
        waitFor("clubs", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        screenshot(main, "j7-clubs");
        assertEquals("Coffee Club", text(list.getChildAt(0), R.id.lbl_title));
        // Coffee Club draws five dots with two filled; the second club draws nine with seven
        // filled.
        assertEquals("5 dots, 2 full", dots(list.getChildAt(0)));
        assertEquals("9 dots, 7 full", dots(list.getChildAt(1)));

        r.findViewById(R.id.butPoints).performClick();
        screenshot(main, "j7-points");
        // The points tab reuses the same list for three rows, each a name followed by its amount.
        assertEquals("Fuel Points\n250\nStore Points\n120\nBonus Points\n0\n", texts(list));
        r.findViewById(R.id.butClubs).performClick();
        screenshot(main, "j7-clubs-again");
        // Switching back refills the list with the clubs, and row 1 is again Car Wash Club.
        assertEquals("Car Wash Club", text(list.getChildAt(1), R.id.lbl_title));

        r.findViewById(R.id.butRewards).performClick();
        // The rewards button returns to HOME with its rewards card flagged for showing.
        assertTrue(((HomeFragment) content(main)).showRewardsCard);
        // The token is made stale again, so the second visit also has to log in before loading.
        SharedPrefsHelper.put("kAUTH_TOKEN", "unknown-to-the-server", main);
        content(main).getView().findViewById(R.id.butPoints).performClick(); // a second visit
        assertTrue(content(main) instanceof RewardsFragment);
        View again = content(main).getView();
        // The second visit opens on the points tab, so it waits for three rows as well as both
        // amounts.
        waitFor("points again", () -> "$3.70".equals(text(again, R.id.lblFastCash)) && "$123.45".equals(text(again, R.id.lblSavings))
                && ((ListView) again.findViewById(R.id.listView)).getCount() == 3);
        screenshot(main, "j7-second-visit");
        assertEquals("[LOG OUT]", logOutButtons(main));
        content(main).getView().findViewById(R.id.butDeals).performClick();
        assertTrue(content(main) instanceof DealsFragment);
        // On the deals screen the header no longer shows a log-out button.
        assertEquals("[]", logOutButtons(main));
    }

    @Test
    public void dealsListEarnedRewardsWithTheirLabels() throws Exception {
        MainActivity main = startMain();
        main.selectMenuItemByName("DEALS");
        // Before any log-in, the deals screen shows only a prompt to log in.
        assertEquals("Please log in on the REWARDS page to see your rewards here!", text(content(main).getView(), R.id.lbl_Error));

        main.goHome(null);
        logIn(main, "bob", "secret2", "40");
        main.selectMenuItemByName("DEALS");
        waitFor("no rewards", () -> "There are currently no rewards here. Please check back soon!".equals(text(content(main).getView(), R.id.lbl_Error)));
        // Logs out through the helper directly, without the confirmation dialog, before switching
        // accounts.
        FastBackRewardsHelper.logOut(main);

        main.goHome(null);
        logIn(main, "alice", "secret1", "370");
        main.selectMenuItemByName("DEALS");
        // Running pending transactions attaches the deals screen now, and the next goHome detaches
        // it before its rewards reply can arrive.
        main.getSupportFragmentManager().executePendingTransactions();
        main.goHome(null); // the rewards come after the list is gone
        main.getSupportFragmentManager().executePendingTransactions();
        // Gives the late reply time to land on the detached list; the rest of the test only runs
        // if that is handled.
        settle(1000);
        main.selectMenuItemByName("DEALS");
        ListView list = content(main).getView().findViewById(R.id.lvDeals);
        waitFor("rewards", () -> list.getAdapter() != null);
        screenshot(main, "j8-deals");
        // Rows 0 to 2 must read claimed in green, expired in dark red and expiring in black.
        String[] labels = {"CLAIMED ON ", "EXPIRED ON ", "EXPIRES ON "};
        int[] colours = {0xFF009900, 0xFF9A0000, Color.BLACK};
        for (int i = 0; i < 3; i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.lbl_Expiration);
            assertTrue(label.getText().toString(), label.getText().toString().startsWith(labels[i]));
            assertEquals(colours[i], label.getCurrentTextColor());
        }
        assertEquals("Free Car Wash", text(list.getChildAt(1), R.id.lbl_RewardsName));
        assertEquals("Free Snack", text(list.getChildAt(3), R.id.lbl_RewardsName));
        // A reward with no dates leaves its expiration label empty.
        assertEquals("", text(list.getChildAt(3), R.id.lbl_Expiration)); // it has no dates
        // The number between the brackets is milliseconds from the epoch, so -86400000 is one day
        // before it; the -0600 suffix leaves the instant unchanged.
        assertEquals(new Date(-86400000L), FastBackRewardsHelper.dateFromMicrosoftJSONString("/Date(-86400000-0600)/"));

        // Clicking row 1 records an intent for the details modal, which is then built and started
        // by hand.
        list.performItemClick(list.getChildAt(1), 1, 1);
        PresentModalActivity modal = Robolectric.buildActivity(PresentModalActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View d = content(modal).getView();
        screenshot(modal, "j8-deal-details");
        assertEquals("Free Car Wash", text(d, R.id.lbl_Title));
        // The details screen repeats the row's label text and its dark red colour.
        assertEquals(text(list.getChildAt(1), R.id.lbl_Expiration), text(d, R.id.lbl_Expiration));
        assertEquals(0xFF9A0000, ((TextView) d.findViewById(R.id.lbl_Expiration)).getCurrentTextColor());
        d.findViewById(R.id.butBack).performClick();
        assertTrue(modal.isFinishing());

        content(main).getView().findViewById(R.id.butMyPoints).performClick();
        // The deals screen's points button opens the rewards screen on its points tab.
        assertEquals(RewardsFragment.TAB_POINTS, ((RewardsFragment) content(main)).openToTab);
    }

    /** Logs in on HOME's rewards card and waits for the points total. */
    private static void logIn(MainActivity main, String user, String password, String points) throws Exception {
        // Expects HOME to be showing; callers go home first when they are on another screen.
        View home = content(main).getView();
        type(home, R.id.tfRewardsLoginUsername, user);
        type(home, R.id.tfRewardsLoginPassword, password);
        home.findViewById(R.id.butLogIn).performClick();
        // content(main) is read again on each poll, because the fragment may be replaced while
        // waiting.
        waitFor("points " + points, () -> points.equals(text(content(main).getView(), R.id.lblMyPoints)));
    }

    private static String userId(MainActivity main) throws Exception {
        // A one-element array lets the anonymous callback hand its result back to this method.
        String[] id = {null};
        FastBackRewardsHelper.userId(main, new FastBackRewardsHelper.CallbackS() {
            @Override
            public void success(String response) {
                id[0] = response;
            }

            @Override
            public void failure(String friendlyMessage, Exception reason) {
                // On failure the friendly message is stored instead of an id, so the wait also
                // ends on an error.
                id[0] = friendlyMessage;
            }
        });
        waitFor("user id", () -> id[0] != null);
        return id[0];
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for a dialog, returns its message and dismisses it. */
    private static String message() throws Exception {
        // message() dismisses each dialog it reads, so the isShowing check makes the next call
        // wait for a new dialog.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
        dialog.dismiss();
        return message;
    }

    private static String dots(View row) {
        ViewGroup rating = row.findViewById(R.id.ratingView);
        // Drawables loaded from one resource share a ConstantState, so comparing by identity finds
        // the dots drawn with dot_full.
        Object full = row.getContext().getDrawable(R.drawable.dot_full).getConstantState();
        int count = 0;
        for (int i = 0; i < rating.getChildCount(); i++) {
            if (((ImageView) rating.getChildAt(i)).getDrawable().getConstantState() == full) count++;
        }
        // For instance "5 dots, 2 full" for five dots of which two use the full image.
        return rating.getChildCount() + " dots, " + count + " full";
    }

    /** The visible log-out buttons in the main screen's header. */
    private static String logOutButtons(MainActivity main) {
        ViewGroup header = main.findViewById(R.id.header);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < header.getChildCount(); i++) {
            View child = header.getChildAt(i);
            // Only the header's direct children are scanned; a visible button gives "[LOG OUT]"
            // and none gives "[]".
            if (child.getId() == R.id.butLogOut && child.getVisibility() == View.VISIBLE) shown.append(((TextView) child).getText());
        }
        return "[" + shown + "]";
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first and root first, returning the first match, or null when no view of that type
        // exists.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
