package screen.capture.video.screenrecorder.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import screen.capture.video.screenrecorder.FloatingService;
import unnamed.SharedVideo;

public class MainActivity extends Activity {
    public static SharedVideo pendingSharedVideo;
    private static final int REQUEST_OVERLAY = 1;
    private boolean startedFromOtherApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startedFromOtherApps = MediaStore.ACTION_VIDEO_CAPTURE.equals(getIntent().getAction());
        if (startedFromOtherApps) {
            pendingSharedVideo = new SharedVideo();
        }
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
            finish();
        }
    }

    private void startFloatingService() {
        Intent intent = new Intent(this, FloatingService.class);
        if (startedFromOtherApps) {
            intent.putExtra("started_from_other_apps", true);
        }
        startService(intent);
        finish();
    }
}
