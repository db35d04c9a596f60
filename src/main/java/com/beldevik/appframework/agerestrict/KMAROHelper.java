/*
 * Opens the external offer viewer for the user's current position. A progress dialog covers the
 * single location fix and is dismissed on both outcomes, before either an error dialog or an
 * ACTION_VIEW intent carrying the built offer URL.
 */
package com.beldevik.appframework.agerestrict;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.parse.ParseInstallation;
import com.beldevik.appframework.abstracted.LocationAwareActivity;
import com.beldevik.appframework.helpers.LayoutUtils;
import com.beldevik.appframework.helpers.LocationHelper;
import com.beldevik.appframework.helpers.LocationListener;

public class KMAROHelper {
    /**
     * Property code sent with every offer request.
     */
    public static final String VENDOR_CODE = "YOUR_PROPERTY_CODE";

    public static void openExternalWindow(final LocationAwareActivity ctx) {
        final ProgressDialog dialog = ProgressDialog.show(ctx, "", "", true);

        LocationHelper.oneFix(ctx, new LocationListener() {
            @Override
            public void error(Throwable error) {
                dialog.dismiss();
                LayoutUtils.showDialog(ctx, "The app couldn't obtain your location. Please check permissions, and try again later.");
            }

            @Override
            public void fix(Location location) {
                dialog.dismiss();
                if (location == null) {
                    LayoutUtils.showDialog(ctx, "The app couldn't obtain your location. Please check permissions, and try again later.");
                    return;
                }

                // The Parse installation id is passed as the distribution target, so requests from
                // one installation carry the same value.
                final String urlTemplate = "https://offer.tobc.co/offerviewer/redirect.aspx?&property_code=" + VENDOR_CODE + "&lat=" + location.getLatitude() + "&lon=" + location.getLongitude() + "&distribService=sms&distribTarget=" + generateKMAROUserID();

                Intent openExternal = new Intent(Intent.ACTION_VIEW, Uri.parse(urlTemplate));
                ctx.startActivity(openExternal);
            }
        });
    }

    /**
     * Uses the current Parse installation's id rather than any user account, so it identifies the
     * app install.
     */
    public static String generateKMAROUserID() {
        return ParseInstallation.getCurrentInstallation().getInstallationId();
    }

}
