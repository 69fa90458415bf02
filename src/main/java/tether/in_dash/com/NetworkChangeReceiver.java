/*
 * Relays each broadcast it receives as a new broadcast with the action com.network_status_change
 * and no extras, so that anything listening for that action learns of the change.
 */
package tether.in_dash.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public static final String INTENT_NETWORK_STATUS_CHANGE = "com.network_status_change";
    public final String LOG_TAG = "NetworkChangeReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Intent i = new Intent();
        i.setAction(INTENT_NETWORK_STATUS_CHANGE);
        context.sendBroadcast(i);
    }
}
