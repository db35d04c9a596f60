/*
 * Hosts the main screen: one content area and a left navigation drawer, where each drawer item
 * carries an action that swaps a fragment into R.id.content, opens a WebView fragment on a URL, or
 * hands a link to a browser after confirmation. onCreate registers the activity in a static weak
 * reference and builds the drawer with items numbered in creation order. It then selects the
 * notifications or home item depending on a pending push message, and follows any link the
 * launching intent carries. The open* and goHome helpers change content by selecting drawer items
 * by tag. onBackPressed decides per content fragment whether back closes a list, pops a detail,
 * goes home or exits.
 */
package com.beldevik.appframework;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.BaseDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.beldevik.appframework.abstracted.DoubleBackExitActivity;
import com.beldevik.appframework.agerestrict.KMAROFragment;
import com.beldevik.appframework.coupons.CouponDetailsFragment;
import com.beldevik.appframework.helpers.FavoriteManager;
import com.beldevik.appframework.helpers.LayoutUtils;
import com.beldevik.appframework.helpers.BeldevikApp;
import com.beldevik.appframework.messages.IUnreadMessagesCallback;
import com.beldevik.appframework.messages.MessageDetailsFragment;
import com.beldevik.appframework.messages.MessagesFragment;
import com.beldevik.appframework.midwest.ContactUsFragment;
import com.beldevik.appframework.midwest.DealsFragment;
import com.beldevik.appframework.midwest.FastBackRewardsHelper;
import com.beldevik.appframework.stores.MapListFragment;
import com.beldevik.appframework.stores.StoreData;
import com.beldevik.appframework.stores.StoreDetailsActivity;
import com.beldevik.appframework.stores.StoresCallback;
import com.beldevik.appframework.stores.StoresHelper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends DoubleBackExitActivity {

    /**
     * Built in onCreate; every method that touches the drawer must run after onCreate has
     * finished.
     */
    private Drawer drawer;
    /**
     * Numbers the drawer items 0 to 9; reset each time the drawer is built.
     */
    private static int identifier;

    /**
     * The View parameter matches the signature Android requires for android:onClick handlers and
     * is not used.
     */
    public void showMenu(View view) {
        drawer.openDrawer();
    }
    public void hideMenu(View view) {
        drawer.closeDrawer();
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A weak reference lets the application object reach this activity without keeping it
        // alive; onDestroy clears it again.
        BeldevikApp.mainActivity = new WeakReference<>(this);

        // Refresh user's location
        ((BeldevikApp)getApplication()).getUserLocation();

        // The layout must be set before the drawer is built, because the builder attaches to the
        // activity's existing content views.
        setContentView(R.layout.activity_main);

        // Initialize menu
        identifier = 0;
        // Items receive identifiers in the order listed: HOME 0, MY REWARDS 1, DEALS 2, STORES/GAS
        // PRICES 3, NOTIFICATIONS 4, and so on to FAQ'S 9. HOME and MY REWARDS share the tag
        // "home", and both feedback entries share "feedback", so a lookup by tag always finds the
        // earlier item.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withDrawerWidthRes(R.dimen.menu_width)
                .withTranslucentStatusBar(true)
                .withHeader(R.layout.menu_header)
                .withHeaderDivider(false)
                .withFooterDivider(false)
                .withDrawerGravity(Gravity.LEFT)
                .addDrawerItems(
                        new FragmentDrawerItem("HOME", "home", new HomeFragment()),
                        new FragmentDrawerItem("MY REWARDS", "home", new HomeFragment().showRewardsCard()),
                        new FragmentDrawerItem("DEALS", "coupons", new DealsFragment()),
                        new FragmentDrawerItem("STORES/GAS PRICES", "gasPrices", new MapListFragment()),
                        new FragmentDrawerItem("NOTIFICATIONS", "messages", new MessagesFragment()),
                        new FragmentDrawerItem("TOBACCO OFFERS", "tobacco", new KMAROFragment()),
                        new BrowserDrawerItem("FEEDBACK", "feedback", "mailto:support@app-support.example?subject=Android%20App"),
                        new FragmentDrawerItem("CONTACT US", "feedback", new ContactUsFragment()),
                        new HTMLDrawerItem("PRIVACY POLICY", "privacy", "https://content.example/app/privacy.html"),
                        new HTMLDrawerItem("FAQ'S", "help", "https://content.example/app/help_faq.html")
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(AdapterView<?> adapterView, View view, int i, long l, IDrawerItem iDrawerItem) {
                        // Only MyDrawerItem subclasses carry an action. Returning true marks the
                        // click as handled; other item types fall through to the drawer's default
                        // handling.
                        if (iDrawerItem instanceof MyDrawerItem) {
                            ((MyDrawerItem) iDrawerItem).clicked();
                            return true;
                        }
                        return false;
                    }
                })
                .build();

        drawer.openDrawer();

        updateDynamicMenuItems();

        // When a pending push message is handled, the notifications item is selected instead of
        // home, so the user lands on the messages list.
        if (BeldevikApp.handlePushMessageIfAny(this)) {
            openMessages(null);
        } else {
            goHome(null);
        }

        // If we were launched by a notification with a link,
        // open it (after confirmation when a title or message is present).
        if (getIntent() != null) {
            // Read into final locals so the dialog listener below can still use them after
            // onCreate returns.
            final String link = getIntent().getStringExtra("push_link");

            final String title = getIntent().getStringExtra("push_title");
            final String message = getIntent().getStringExtra("push_message");
            if (message != null || title != null) {
                LayoutUtils.askYesNo(this, title, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BeldevikApp.handleLink(MainActivity.this, link);
                    }
                });
            } else if (link != null) {
                BeldevikApp.handleLink(this, link);
            }
        }

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23 (M). It is ORed into the current
        // flags so the status bar icons turn dark without clearing other flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View mainView = findViewById(R.id.content);
            mainView.setSystemUiVisibility(mainView.getSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // Location updates
        ((BeldevikApp)getApplication()).requestLocationUpdates(this);
    }

    /**
     * Get unread messages count and update badge
     */
    public void updateMessagesBadge() {
        // The count arrives asynchronously through the callback. Any positive count becomes its
        // decimal string (3 gives "3"); zero or a negative count leaves null.
        MessagesFragment.unreadMessagesCount(new IUnreadMessagesCallback() {
            @Override
            public void unreadMessages(int count) {
                String countString = null;
                if (count > 0) {
                    countString = "" + count;
                }
                // Identifier 4 is the fifth item, NOTIFICATIONS; a null count string removes the
                // badge.
                drawer.updateBadge(countString, drawer.getPositionFromIdentifier(4));
            }
        }, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so messages read in another screen change the badge as soon
        // as the user returns.
        updateMessagesBadge();
    }

    /**
     * Open provided fragment
     * @param fragment The fragment to open
     */
    public void setMainContentFragment(@NonNull Fragment fragment) {
        // The fragment replaces the current content under the tag "content", which onBackPressed
        // uses to find it. It is not added to the back stack, so back navigation for these screens
        // is decided in onBackPressed. commitAllowingStateLoss lets the switch run even after the
        // state has been saved, for example from an async callback; the change is then lost if the
        // activity is recreated.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.replace(R.id.content, fragment, "content");

        ft.commitAllowingStateLoss();

        drawer.closeDrawer();
    }

    @Override
    public void onBackPressed() {
        // Back handling depends on the current content. If the map screen's list is showing, back
        // hides the list; otherwise the map screen goes home. On the home screen, back uses the
        // superclass's double-press exit. Message and coupon details pop the back stack, and any
        // other screen returns home.
        Fragment mainContent = getSupportFragmentManager().findFragmentByTag("content");
        if (mainContent instanceof MapListFragment) {
            MapListFragment mapListFragment = (MapListFragment)mainContent;
            if (mapListFragment.isListVisible()) {
                mapListFragment.toggleList(false);
                return;
            } else {
                goHome(null);
            }
        } else if (mainContent instanceof HomeFragment) {
            // exit by double back press
            super.onBackPressed();
        } else if (mainContent instanceof MessageDetailsFragment) {
            getSupportFragmentManager().popBackStack();
        }
        else if (mainContent instanceof CouponDetailsFragment) {
            getSupportFragmentManager().popBackStack();
        }
        else {
            goHome(null);
        }
    }

    /**
     * An inner, non-static class, so item actions can call activity methods. Each instance takes
     * the next value of the shared identifier counter when it is constructed.
     */
    class MyDrawerItem extends PrimaryDrawerItem {
        private Runnable runOnClick;

        MyDrawerItem(@NonNull String name, String tag, Runnable runOnClick) {
            withName(name);
            withTag(tag);
            // Identifiers follow the order in which the items are created.
            withIdentifier(identifier++);
            this.runOnClick = runOnClick;
        }
        /**
         * The action runs first, then a content view is tracked under the item's display name, for
         * example "DEALS".
         */
        void clicked() {
            if (runOnClick != null)
                runOnClick.run();
            BeldevikApp.trackContentView(MainActivity.this, getName());
        }

        /**
         * The subtitle is stored as the drawer item's description; returning this allows chained
         * calls.
         */
        MyDrawerItem setSubtitle(String subtitle) {
            super.setDescription(subtitle);
            return this;
        }
    }

    /**
     * The fragment is created once, when the drawer is built, and the same instance is shown again
     * on every click.
     */
    class FragmentDrawerItem extends MyDrawerItem {
        FragmentDrawerItem(String name, String tag, final Fragment fragment) {
            super(name, tag, new Runnable() {
                @Override
                public void run() {
                    setMainContentFragment(fragment);
                }
            });
        }
    }

    /**
     * A new WebViewFragment is created on each click, so every visit reloads the page.
     */
    class HTMLDrawerItem extends MyDrawerItem {
        HTMLDrawerItem(String name, String tag, final String url) {
            super(name, tag, new Runnable() {
                @Override
                public void run() {
                    WebViewFragment fragment = new WebViewFragment(url);
                    setMainContentFragment(fragment);
                }
            });
        }
    }

    /**
     * The content area is left unchanged; the URL goes to browseWithConfirmation.
     */
    class BrowserDrawerItem extends MyDrawerItem {
        BrowserDrawerItem(String name, String tag, final String url) {
            super(name, tag, new Runnable() {
                @Override
                public void run() {
                    LayoutUtils.browseWithConfirmation(MainActivity.this, url);
                }
            });
        }
    }

    private void updateDynamicMenuItems() {
    }

    /**
     * A linear search over the drawer items where the first item whose tag equals the argument
     * wins. If no item matches, nothing changes. tag must not be null. Selecting an item makes the
     * drawer run its click listener, which is how goHome and openMessages actually change the
     * content.
     */
    protected void selectMenuItem(String tag) {
        for (IDrawerItem item : drawer.getDrawerItems()) {
            if (tag.equals(item.getTag())) {
                drawer.setSelection(item);
                break;
            }
        }
    }

    public void openStores(View view) {
        selectMenuItem("gasPrices");
    }

    public void openClubs(View view) {
        selectMenuItem("clubs");
    }

    public void openOffers(View view) {
        selectMenuItem("specialOffers");
    }

    public void openMessages(View view) {
        selectMenuItem("messages");
    }

    public void openPayment(View view) {
    }

    public void goHome(View view) {
        selectMenuItem("home");
    }

    /**
     * When the native app package is installed and enabled, its deep link opens and the method
     * returns early. The web fallback and the tracking event therefore run only when the package
     * is missing or disabled.
     */
    public void facebook(View view) {
        try {
            if (getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/100000000000000")));
                return;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        BeldevikApp.handleLink(this, "https://www.facebook.com/100000000000000");
        BeldevikApp.trackEvent(this, "socialLinkClicked", "facebook");
    }
    /**
     * Opens the profile through handleLink and logs a socialLinkClicked event labelled with the
     * network name.
     */
    public void twitter(View view) {
        BeldevikApp.handleLink(this, "https://twitter.com/ExampleCompany");
        BeldevikApp.trackEvent(this, "socialLinkClicked", "twitter");
    }
    public void instagram(View view) {
        BeldevikApp.handleLink(this, "https://www.instagram.com/examplecompany/");
        BeldevikApp.trackEvent(this, "socialLinkClicked", "instagram");
    }
    public void youtube(View view) {
        BeldevikApp.handleLink(this, "https://www.youtube.com/user/ExampleCo");
        BeldevikApp.trackEvent(this, "socialLinkClicked", "youtube");
    }
    public void linkedin(View view) {
        BeldevikApp.handleLink(this, "https://www.linkedin.com/company/example-co");
        BeldevikApp.trackEvent(this, "socialLinkClicked", "linkedIn");
    }


    /**
     * Logout
     * @param view
     */
    public void logOut(final View view) {
        // Only after the user confirms does it log out of the rewards account, record the event
        // and return to the home item.
        LayoutUtils.askYesNo(this, "Do you really want to log out of your loyalty account?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FastBackRewardsHelper.logOut(MainActivity.this);
                BeldevikApp.trackEvent(MainActivity.this, "FastBack", "Log Out");
                goHome(view);
            }
        });
    }

    /**
     * Map clicked
     * @param view
     */
    public void mapClicked(final View view) {
        // Without a saved favorite store id the store list opens directly. Otherwise the stores
        // are loaded first and the favorite is resolved afterwards; if it still comes back null,
        // the store list opens. On a load error nothing opens.
        if (FavoriteManager.favoriteStoreId(this) == null) {
            openStores(view);
        } else {
            StoresHelper.loadStoresInBackground(this, new StoresCallback() {
                @Override
                public void storesLoaded(List<StoreData> stores) {
                    StoreData favoriteStore = FavoriteManager.favoriteStore(MainActivity.this);
                    if (favoriteStore == null) {
                        openStores(view); // no favorite store
                    } else {
                        Intent popup = new Intent(MainActivity.this, StoreDetailsActivity.class);
                        popup.putExtra("storeId", favoriteStore.getId());
                        // This request code is in the ignore list of onActivityResult, so returning
                        // leaves the drawer selection unchanged.
                        startActivityForResult(popup, StoreDetailsActivity.REQUEST_CODE_STARTED_FROM_HOME);
                    }
                }

                @Override
                public void storesLoadError(Exception e) {
                }
            });
        }
    }

    /**
     * Selects the drawer item given by the result code, except for the listed request codes
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Store detail launches and modal presentations return here without changing the drawer.
        // Any other request code passes resultCode on as a drawer identifier, so a result of 2
        // selects DEALS.
        List<Integer> ignoredRequestCodes = Arrays.asList(StoreDetailsActivity.REQUEST_CODE_STARTED_FROM_STORES,
                StoreDetailsActivity.REQUEST_CODE_STARTED_FROM_HOME, StoreDetailsActivity.REQUEST_CODE_STARTED_FROM_MAP_INFO,
                PresentModalActivity.REQUEST_CODE);


        if (!ignoredRequestCodes.contains(requestCode)) drawer.setSelection(resultCode);
    }

    /**
     * Select menu item by its name
     * @param name The name of menu item
     */
    public void selectMenuItemByName(String name) {
        // Matching ignores case, so "deals" selects "DEALS". Passing true to setSelection makes
        // the item's click action run; a null name, or a name with no match, changes nothing.
        if (name == null) return;
        name = name.toLowerCase();

        for (IDrawerItem item : drawer.getDrawerItems()) {
            if (item instanceof BaseDrawerItem && name.equals(((BaseDrawerItem)item).getName().toLowerCase())) {
                drawer.setSelection(item, true);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared weak reference so the application object stops pointing at a destroyed
        // activity.
        if (BeldevikApp.mainActivity != null) {
            BeldevikApp.mainActivity.clear();
            BeldevikApp.mainActivity = null;
        }
    }

    /**
     * The superclass's Google Play services connection callbacks are overridden with empty bodies,
     * so connection changes have no effect here.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
