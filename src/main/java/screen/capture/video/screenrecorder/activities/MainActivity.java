package screen.capture.video.screenrecorder.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

import screen.capture.video.screenrecorder.FloatingService;
import unnamed.SharedVideo;

public class MainActivity extends Activity {
    public static SharedVideo pendingSharedVideo;
    private static final int REQUEST_OVERLAY = 1;
    private static final int REQUEST_STORAGE = 2;
    private boolean startedFromOtherApps;
    private SharedPreferences pref;
    private String savedBefore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startedFromOtherApps = MediaStore.ACTION_VIDEO_CAPTURE.equals(getIntent().getAction());
        pref = getSharedPreferences("SharedDataVideoRecorder", MODE_PRIVATE);
        if (!pref.contains("first_time")) {
            pref.edit().putBoolean("first_time", false).apply(); // the first run: the menu shows its hint
        }
        if (startedFromOtherApps) {
            pendingSharedVideo = new SharedVideo();
            savedBefore = pref.getString("SavedFilesForVideorecordingFromOtherApp", "");
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        } else {
            askOverlay();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        askOverlay();
    }

    private void askOverlay() {
        if (Settings.canDrawOverlays(this)) {
            startFloatingService();
        } else {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OVERLAY && Settings.canDrawOverlays(this)) {
            startFloatingService();
        } else {
            pendingSharedVideo = null; // refused: no request stays pending
            finish();
        }
    }

    /** Back from a video asked for by another app (the service took the request, or the capture was refused). */
    @Override
    protected void onResume() {
        super.onResume();
        if (startedFromOtherApps && pendingSharedVideo == null && FloatingService.mediaProjection == null) {
            String saved = pref.getString("SavedFilesForVideorecordingFromOtherApp", "");
            if (!saved.equals(savedBefore)) {
                List<SharedVideo> videos = new Gson().fromJson(saved, new TypeToken<List<SharedVideo>>() {
                }.getType());
                File video = new File(videos.get(videos.size() - 1).getPath());
                Intent result = new Intent().setData(FileProvider.getUriForFile(this, getPackageName() + ".files", video));
                result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                setResult(RESULT_OK, result);
            }
            finish();
        }
    }

    private void startFloatingService() {
        Intent intent = new Intent(this, FloatingService.class);
        if (startedFromOtherApps) {
            intent.putExtra("started_from_other_apps", true);
        }
        startService(intent);
        if (!startedFromOtherApps) {
            finish();
        }
    }
}
