/*
 * Forwards every broadcast it receives to one listener, ignoring the intent's action and extras.
 * Which broadcasts arrive depends only on how the receiver is registered.
 */
package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the billing service's purchase-update broadcasts and tells its listener of each. */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.receivedBroadcast();
    }
}
