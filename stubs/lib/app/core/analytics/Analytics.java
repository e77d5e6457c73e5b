package app.core.analytics;

/** Stand-in for the analytics service, which can't be had here: screen views go nowhere. */
public class Analytics {
    public void trackScreen(String screenName) {
    }
}
