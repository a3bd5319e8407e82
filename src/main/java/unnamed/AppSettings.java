/*
 * A process-wide singleton that reads and writes the app's default SharedPreferences on every call
 * through RecorderApplication's context. It caches nothing, so each getter sees the latest stored
 * value. Each getter pairs a key with a fallback, and GalleryTest checks that these fallbacks
 * match the defaults the settings screen stores.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import screen.capture.video.screenrecorder.RecorderApplication;

public class AppSettings {
    private static final AppSettings instance = new AppSettings();

    public static AppSettings getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        // Looked up on every call, so RecorderApplication.getContext() must already be set before
        // any setting is read or written.
        return PreferenceManager.getDefaultSharedPreferences(RecorderApplication.getContext());
    }

    public boolean isInteractiveMode() {
        return prefs().getBoolean("interactive_mode", false);
    }

    public boolean isScreenLogged() {
        return prefs().getBoolean("screen_logged", false);
    }

    public void setScreenLogged(boolean logged) {
        prefs().edit().putBoolean("screen_logged", logged).apply();
    }

    public String getRecordingType() {
        return prefs().getString("recording_type", "2");
    }

    public boolean isControlsHidden() {
        return prefs().getBoolean("hide_controls", false);
    }

    public boolean isShowTouches() {
        return prefs().getBoolean("show_touches", false);
    }

    public boolean isResolutionSaved() {
        // True only once a value was stored; getResolution alone cannot tell a saved "1280x720"
        // from its fallback.
        return prefs().contains("resolution");
    }

    public String getResolution() {
        return prefs().getString("resolution", "1280x720");
    }

    public void setResolution(String resolution) {
        prefs().edit().putString("resolution", resolution).apply();
    }

    public boolean isAudioEnabled() {
        return prefs().getBoolean("audio_enabled", true);
    }

    public String getOrientationMode() {
        return prefs().getString("orientation_mode", "Auto");
    }
}
