package screen.capture.video.screenrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import screen.capture.video.screenrecorder.activities.RecordingActivity;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void runMain(long waitMs) throws InterruptedException {
        Thread.sleep(waitMs);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void explore() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        FloatingService service = Robolectric.buildService(FloatingService.class).create().startCommand(0, 1).get();
        Activity activity = Robolectric.buildActivity(RecordingActivity.class,
                new Intent().putExtra("main_floating_action_type", 1341)).setup().get();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("capture " + capture);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, ProjectionGrant.data());
        System.out.println("finishing " + activity.isFinishing() + " proj " + FloatingService.mediaProjection + " dens " + FloatingService.screenDensity);
        runMain(0);
        WindowManager wm = (WindowManager) app.getSystemService(WindowManager.class);
        ShadowWindowManagerImpl swm = Shadow.extract(wm);
        System.out.println("views " + swm.getViews());
        TextView count = null;
        for (View v : swm.getViews()) if (v.getId() == R.id.txt_count_down) count = (TextView) v;
        System.out.println("count " + (count == null ? null : count.getText()));
        for (int i = 0; i < 8; i++) {
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            System.out.println("t " + i + " count " + (count == null ? null : count.getText()) + " views " + swm.getViews().size());
        }
        runMain(400);
        MediaRecorder recorder = ReflectionHelpers.getField(service, "mediaRecorder");
        System.out.println("recorder " + recorder);
        if (recorder != null) {
            ShadowMediaRecorder s = shadowOf(recorder);
            System.out.println("state " + s.getState() + " " + s.getOutputPath() + " " + s.getVideoWidth() + "x" + s.getVideoHeight() + " audio " + s.getAudioSource());
        }
        Notification n = shadowOf(service).getLastForegroundNotification();
        System.out.println("notif " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (View v : swm.getViews()) System.out.println("view " + v + " vis " + v.getVisibility());
    }
}
