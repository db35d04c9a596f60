package com.beldevik.appframework.agerestrict;

import android.content.Context;

public class AgeRestrictHelper {

    /**
     * Not read anywhere.
     */
    private static final boolean USE_ARO = false;

    // tobacco offers are currently never shown
    public static Boolean showTobaccoOffers(Context ctx) {
        // Always returns false, whatever context is passed.
        return false;
    }

    // assume not of age unless positively known to be
    public static boolean isLegalAge() {
        // Always false.
        return false;
    }

}
