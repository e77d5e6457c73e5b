/*
 * Cancels a screen's notifications by tag. clear uses the screen enum's name as the tag and id 0,
 * so only a notification posted with exactly that tag and id is removed.
 */
package com.appyet.context;

import android.app.NotificationManager;
import android.content.Context;

import app.core.model.Constants.ScreenType;

/** The app's notifications, tagged with the screen that shows what they tell of. */
public class NotificationHelper {
    private final Context context;

    NotificationHelper(Context context) {
        this.context = context;
    }

    /** Cancels the notifications of that screen, once it is shown. */
    public void clear(ScreenType screen) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(screen.name(), 0);
    }
}
