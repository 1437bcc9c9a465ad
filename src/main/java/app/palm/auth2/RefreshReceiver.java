/*
 * Starts a background token refresh from broadcasts: on every fifth time tick, and on each
 * connectivity change except the first, which is skipped because registering for the sticky
 * connectivity broadcast delivers the current state at once.
 */
package app.palm.auth2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class RefreshReceiver extends BroadcastReceiver {

    public boolean firstConnectivity = true;
    public int tickCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_TIME_TICK.equals(action)) {
            tickCount++;
            // With minute ticks, the counts 5, 10, 15 and so on trigger, so a refresh runs about
            // every five minutes.
            if ((tickCount % 5) == 0) {
                TokenRefresher.getInstance(context).refreshTokenIfNeeded(null, false);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (firstConnectivity) {
                firstConnectivity = false;
                return;
            }
            TokenRefresher.getInstance(context).refreshTokenIfNeeded(null, false);
        }
    }
}
