/*
 * Checks the notifications screen: three messages from the test data, the unread count as a badge
 * on the drawer's fifth item, and the details screen with its link button. openFromPush starts a
 * fresh main activity with a push payload in com.parse.Data. With a title and alert the app lands
 * on the messages and asks before following the link; with only a link it goes straight to the
 * linked screen.
 */
package com.beldevik.appframework.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.beldevik.appframework.AppTestCase;
import com.beldevik.appframework.MainActivity;
import com.beldevik.appframework.R;
import com.beldevik.appframework.midwest.DealsFragment;
import com.beldevik.appframework.stores.MapListFragment;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J15 notifications: the messages, their unread badge, and a push that opens the app. */
public class MessagesTest extends AppTestCase {

    /**
     * The item is found by position, so the name check fails the test if index four is not the
     * notifications item.
     */
    private static String badge(MainActivity main) throws Exception {
        PrimaryDrawerItem item = (PrimaryDrawerItem) drawer(main).getDrawerItems().get(4);
        assertEquals("NOTIFICATIONS", item.getName());
        return item.getBadge();
    }

    private MainActivity openFromPush(String data) throws Exception {
        Intent intent = new Intent(app(), MainActivity.class).putExtra("com.parse.Data", data);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(300);
        return main;
    }

    @Test
    public void listsMessagesCountsUnreadOnesAndLandsOnThemFromAPush() throws Exception {
        MainActivity main = startMain();
        // Three messages start unread.
        waitFor("the badge", () -> "3".equals(badge(main)));
        main.selectMenuItemByName("NOTIFICATIONS");
        ListView list = (ListView) content(main).getView();
        waitFor("the messages", () -> list.getAdapter() != null);
        settle(100);
        screenshot(main, "messages");
        assertEquals("New coupons\nFresh coupons are waiting for you in the app.\nGas prices\nCheck today's prices at stores near you.\n"
                + "Welcome\nThanks for installing the Sample Fuel Co app!\n", texts(list));

        // Opening the second message marks it read, and the badge drops from three to two.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(content(main) instanceof MessageDetailsFragment);
        assertEquals("Gas prices\nCheck today's prices at stores near you.\nOPEN\n", texts(content(main).getView()));
        waitFor("the badge to drop", () -> "2".equals(badge(main)));
        // Opening the drawer and letting a second pass lets the screenshot show the new badge.
        main.showMenu(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screenshot(main, "message_read_badge");
        main.onBackPressed();
        assertTrue(content(main) instanceof MessagesFragment);
        ListView again = (ListView) content(main).getView();
        waitFor("the messages again", () -> again.getAdapter() != null);
        again.performItemClick(again.getChildAt(1), 1, 1);
        content(main).getView().findViewById(R.id.butLink).performClick(); // its link: zgn-screen:STORES/GAS PRICES
        // The link names the screen in capitals and the later push in lower case, and both open
        // the map list.
        assertTrue(content(main) instanceof MapListFragment);

        MainActivity pushed = openFromPush("{\"title\":\"Prices\",\"alert\":\"Prices dropped today\",\"link\":\"zgn-screen:stores/gas prices\"}");
        assertTrue(content(pushed) instanceof MessagesFragment);
        ShadowAlertDialog asked = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Prices", asked.getTitle().toString());
        assertEquals("Prices dropped today", asked.getMessage().toString());
        // The new activity reads the same state, so the message read earlier still counts and this
        // badge is also two.
        waitFor("the second screen's badge", () -> "2".equals(badge(pushed)));
        // Accepting the dialog follows the push's link.
        confirm();
        assertTrue(content(pushed) instanceof MapListFragment);

        // Clearing the recorded dialogs lets the next check see that no new dialog appeared.
        ShadowAlertDialog.reset();
        MainActivity linkOnly = openFromPush("{\"link\":\"zgn-screen:DEALS\"}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(content(linkOnly) instanceof DealsFragment);
    }
}
