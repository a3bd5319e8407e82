package screen.capture.video.screenrecorder.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

import screen.capture.video.screenrecorder.FloatingService;
import unnamed.AppSettings;

public class RecordingActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;
    private static final int REQUEST_PERMISSIONS = 2;
    private int actionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionType = getIntent().getIntExtra("main_floating_action_type", -1);
        if (actionType == 1340 || actionType == 1341) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        } else {
            askPermissions();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            MainActivity.pendingSharedVideo = null; // a video asked for by another app is not recorded
            finish();
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        FloatingService.mediaProjection = manager.getMediaProjection(resultCode, data);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        FloatingService.screenDensity = metrics.densityDpi;
        askPermissions();
    }

    private void askPermissions() {
        List<String> missing = new ArrayList<>();
        boolean usesAudio = actionType == 1343 || (actionType == 1341 && AppSettings.getInstance().isAudioEnabled());
        if (usesAudio && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.RECORD_AUDIO);
        }
        boolean usesCamera = actionType == 1341 && AppSettings.getInstance().isInteractiveMode();
        if (usesCamera && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.CAMERA);
        }
        if (missing.isEmpty()) {
            startAction();
        } else {
            requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // audio recording needs the microphone; a screen recording goes on without sound
        if (actionType == 1343 && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            finish();
            return;
        }
        startAction();
    }

    private void startAction() {
        Intent intent = new Intent("RunningSerovericeCheck");
        intent.putExtra("main_floating_action_type", actionType);
        sendBroadcast(intent);
        finish();
    }
}
