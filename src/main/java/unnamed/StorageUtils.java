/*
 * Builds per-type public folders under external storage, each named after the app's label and
 * created on demand. Separately, it counts saved media per type in a private preferences file.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

import screen.capture.video.screenrecorder.RecorderApplication;

public class StorageUtils {

    public static String getVideoFolder(Context context) {
        return getFolder(context, Environment.DIRECTORY_MOVIES);
    }

    public static String getImageFolder(Context context) {
        return getFolder(context, Environment.DIRECTORY_PICTURES);
    }

    public static String getAudioFolder() {
        return getFolder(RecorderApplication.getContext(), Environment.DIRECTORY_MUSIC);
    }

    // <public folder of the type>/<app name>/
    private static String getFolder(Context context, String type) {
        // The folder takes the app's display label; GalleryTest's expected URI shows it as "Screen
        // Recorder" inside Movies.
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        File folder = new File(new File(Environment.getExternalStorageDirectory(), type), appName);
        // The result of mkdirs is ignored; it is false both when the folder already exists and
        // when creation fails, and the path is returned either way.
        folder.mkdirs();
        // The trailing slash lets callers append a file name directly.
        return folder.getAbsolutePath() + "/";
    }

    public static void updateMediaCount(Context context, int type) {
        SharedPreferences pref = context.getSharedPreferences("SharedDataVideoRecorder", Context.MODE_PRIVATE);
        String key = "media_count_" + type;
        // Read, add one, write, starting from 0: the first call for type 2 stores media_count_2 =
        // 1. apply writes in the background.
        pref.edit().putInt(key, pref.getInt(key, 0) + 1).apply();
    }
}
