/*
 * Adapts a BroadcastReceiver to ReceiverCallback: each intent received is passed on, without the
 * context, to the callback given at construction.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the broadcasts it receives to its callback. */
public class CallbackReceiver extends BroadcastReceiver {
    private final ReceiverCallback callback;

    public CallbackReceiver(ReceiverCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onReceive(intent);
    }
}
