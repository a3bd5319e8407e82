// Stand-in for an analytics service: logs screens and events to Logcat.
package unnamed;

import android.util.Log;

public class Analytics {
    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void logScreen(String screen) {
        Log.i("Analytics", "screen " + screen);
    }

    public void logEvent(String event) {
        Log.i("Analytics", "event " + event);
    }
}
