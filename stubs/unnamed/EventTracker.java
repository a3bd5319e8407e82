// Stand-in for an event tracking service: logs to Logcat and answers at once.
package unnamed;

import android.content.Context;
import android.util.Log;

import io.reactivex.Single;

public class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public Single<EventResponse> trackEvent(Context context, String event) {
        Log.i("EventTracker", "event " + event);
        return Single.just(new EventResponse());
    }

    public void trackRecording(Context context, int type, String path, String recordingType) {
        Log.i("EventTracker", "recording " + type + " " + path + " " + recordingType);
    }
}
