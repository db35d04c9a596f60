/*
 * Checks that the app starts on HomeFragment with a closed drawer that lists the menu items in a
 * fixed order. It checks that one back press only shows a toast and a second one finishes. It
 * checks that each drawer item opens its screen and that back then returns home. FEEDBACK is
 * checked on its own, because it shows a confirm dialog and then starts a mail intent.
 * selectMenuItemByName is checked last.
 */
package com.beldevik.appframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.beldevik.appframework.agerestrict.KMAROFragment;
import com.beldevik.appframework.helpers.BeldevikApp;
import com.beldevik.appframework.messages.MessagesFragment;
import com.beldevik.appframework.midwest.ContactUsFragment;
import com.beldevik.appframework.midwest.DealsFragment;
import com.beldevik.appframework.stores.MapListFragment;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.BaseDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J1 start and double-back exit, J2 the drawer. */
public class MainActivityTest extends AppTestCase {

    @Test
    public void startsOnHomeWithTheDrawerAndLeavesOnASecondBack() throws Exception {
        assertTrue(app() instanceof BeldevikApp);
        MainActivity main = startMain();
        List<String> names = new ArrayList<>();
        for (IDrawerItem item : drawer(main).getDrawerItems()) names.add(((BaseDrawerItem) item).getName());
        // The list's toString is compared, so order, wording and case all matter.
        assertEquals("[HOME, MY REWARDS, DEALS, STORES/GAS PRICES, NOTIFICATIONS, TOBACCO OFFERS, FEEDBACK, CONTACT US, PRIVACY POLICY, FAQ'S]", names.toString());
        assertTrue(content(main) instanceof HomeFragment);
        assertFalse(drawer(main).isDrawerOpen());

        main.onBackPressed();
        // No looper turn runs between the two presses, so the delayed reset has not fired when the
        // second press comes.
        assertFalse(main.isFinishing());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void everyDrawerItemOpensItsScreenAndBackGoesHome() throws Exception {
        MainActivity main = startMain();
        Drawer drawer = drawer(main);
        // Indexed like the drawer's items; null marks FEEDBACK, which is skipped in this loop.
        Class<?>[] screens = {HomeFragment.class, HomeFragment.class, DealsFragment.class, MapListFragment.class,
                MessagesFragment.class, KMAROFragment.class, null, ContactUsFragment.class, WebViewFragment.class, WebViewFragment.class};
        for (int i = 0; i < screens.length; i++) {
            drawer.setSelection(drawer.getDrawerItems().get(i));
            settle(100);
            if (screens[i] == null) continue;
            assertEquals(screens[i], content(main).getClass());
            // MY REWARDS opens HomeFragment too, but with the rewards card shown.
            if (i == 1) assertTrue(((HomeFragment) content(main)).showRewardsCard);
            if (i == 9) assertEquals("https://content.example/app/help_faq.html", ((WebViewFragment) content(main)).URL);
            // After every item, HOME included, back must lead to HomeFragment.
            main.onBackPressed();
            assertEquals(HomeFragment.class, content(main).getClass());
        }

        // confirm then taps the dialog's positive button, which starts the mail intent.
        drawer.setSelection(drawer.getDrawerItems().get(6)); // FEEDBACK asks first, then leaves the app
        settle(100);
        confirm();
        Intent mail = shadowOf(main).getNextStartedActivity();
        // The subject is URL-encoded in the mailto link.
        assertEquals("mailto:support@app-support.example?subject=Android%20App", mail.getDataString());

        // Passes a lower-case name for the item listed in upper case as STORES/GAS PRICES.
        main.selectMenuItemByName("stores/gas prices");
        assertEquals(MapListFragment.class, content(main).getClass());
    }
}
