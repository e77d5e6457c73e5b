/*
 * Receives the intents that CallbackReceiver is handed by broadcasts.
 */
package app.feed.receiver;

import android.content.Intent;

public interface ReceiverCallback {
    void onReceive(Intent intent);
}
