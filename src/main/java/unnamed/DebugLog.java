/*
 * A singleton that sends every message to the log at debug level under the tag "DebugLog".
 */
package unnamed;

import android.util.Log;

public class DebugLog {
    private static final DebugLog instance = new DebugLog();

    public static DebugLog getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d("DebugLog", message);
    }
}
