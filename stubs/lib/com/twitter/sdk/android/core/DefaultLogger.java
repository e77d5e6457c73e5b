/* Stand-in for Twitter Kit (not served by any registry): writes the kit's messages of the given level and above to the log. */
package com.twitter.sdk.android.core;

import android.util.Log;

public class DefaultLogger {
    private final int level;

    /** level: a priority of android.util.Log, such as Log.ERROR */
    public DefaultLogger(int level) {
        this.level = level;
    }

    void log(int priority, String message) {
        if (priority >= level) Log.println(priority, "Twitter", message);
    }
}
