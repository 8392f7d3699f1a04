/*
 * Manifest receiver for the push token broadcast Google Play services sends (registration_id);
 * Push stores the token and registers it again.
 */
package com.sellania.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PushTokenReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Push.tokenFromBroadcast(context, intent);
    }
}
