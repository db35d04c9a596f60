/*
 * Handles push broadcasts with Parse's standard processing, but reports a NullPointerException
 * from it to Crashlytics instead of letting it propagate.
 */
package com.beldevik.appframework.helpers;

import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.parse.ParsePushBroadcastReceiver;

public class ZgnPushReceiver extends ParsePushBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			super.onReceive(context, intent);
		}
		catch (NullPointerException e) {
			Crashlytics.logException(e);
		}
	}
}
