package com.beldevik.appframework.abstracted;

import android.os.Handler;
import android.os.Looper;

import com.beldevik.appframework.helpers.LayoutUtils;

/**
 * A first back press only shows a hint; a second one within two seconds leaves.
 */
public abstract class DoubleBackExitActivity extends LocationAwareActivity {

    private boolean backPressedOnce = false;

    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            super.onBackPressed();
            return;
        }
        backPressedOnce = true;
        LayoutUtils.toastS(this, "Press back again to exit");
        // After 2000 ms on the main looper the flag drops again, so a later press only shows the
        // hint.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper, the same thread as onBackPressed, so the flag needs no
                // locking.
                backPressedOnce = false;
            }
        }, 2000);
    }
}
