package screen.capture.video.screenrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import screen.capture.video.screenrecorder.activities.MainActivity;
import screen.capture.video.screenrecorder.activities.RecordingActivity;
import screen.capture.video.screenrecorder.activities.ShowVideoDialogActivity;
import unnamed.StorageUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingTest.DeviceRecorder.class, RecordingTest.WindowText.class})
public class RecordingTest {

    /** A recorder that pauses as a device's does: only while recording (Robolectric's pause/resume do nothing). */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        boolean paused;

        @Implementation
        protected void pause() {
            if (getState() != STATE_RECORDING) throw new IllegalStateException("not recording");
            paused = true;
        }

        @Implementation
        protected void resume() {
            if (getState() != STATE_RECORDING) throw new IllegalStateException("not recording");
            paused = false;
        }
    }

    /**
     * Robolectric's view-animation runner measures an animation against the view's parent taken for a View,
     * which a window's own root view (the count-down text) has not: a text's animation is measured here.
     */
    @Implements(TextView.class)
    public static class WindowText extends ShadowTextView {
        @Implementation
        protected void setAnimation(Animation animation) {
            if (animation != null) animation.initialize(realView.getWidth(), realView.getHeight(), realView.getWidth(), realView.getHeight());
            super.setAnimation(animation);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private FloatingService service;

    @After
    public void clearStatics() {
        FloatingService.mediaProjection = null;
        MainActivity.pendingSharedVideo = null;
    }

    private void set(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /** The service running, then RecordingActivity for the action as the app starts it, the capture granted. */
    private void start(int actionType) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        System.out.println("DBG windows at start " + new Throwable().getStackTrace()[1].getMethodName() + " " + windows().size() + " recv " + shadowOf(app).getRegisteredReceivers().size() + " choreo paused " + ShadowChoreographer.isPaused() + " delay " + ShadowChoreographer.getFrameDelay());
        if (service == null) {
            service = Robolectric.buildService(FloatingService.class).create().startCommand(0, 1).get();
        }
        Activity activity = Robolectric.buildActivity(RecordingActivity.class,
                new Intent().putExtra("main_floating_action_type", actionType)).setup().get();
        if (actionType != 1343) {
            Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, ProjectionGrant.data());
        }
        run(0);
        assertTrue(activity.isFinishing());
    }

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the background timers (real threads) fire, then runs what they hand to the main thread. */
    private void waitTimers() throws InterruptedException {
        Thread.sleep(400);
        run(0);
    }

    private List<View> windows() {
        List<View> views = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews())
            if (!views.contains(v)) views.add(v);
        return views;
    }

    private View window(int childId) {
        for (View v : windows()) if (v.findViewById(childId) != null) return v;
        return null;
    }

    private View control(String tag) {
        for (View v : windows()) {
            View option = v.findViewById(R.id.img_option);
            if (option != null && option.getVisibility() == View.VISIBLE && tag.equals(option.getTag())) return v;
        }
        return null;
    }

    private MediaRecorder recorder() {
        return ReflectionHelpers.getField(service, "mediaRecorder");
    }

    private String notice() {
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void tapNotification(int buttonId) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        n.contentView.apply(app, new FrameLayout(app)).findViewById(buttonId).performClick();
        run(100);
    }

    private String timer() {
        return ((TextView) window(R.id.txt_timer).findViewById(R.id.txt_timer)).getText().toString();
    }

    // job 6
    @Test
    public void recordsTheScreenWithTheSettingsAfterTheCountDown() throws Exception {
        set("resolution", "1280x720");
        set("orientation_mode", "LandScape");
        set("example_list_frame_rate", "24");
        set("example_list_bit_rate", "4000000");
        prefs.edit().putBoolean("notifications_green", true).commit();
        start(1341);
        for (String count : new String[]{"3", "2", "1"}) {
            run(500);
            assertEquals(count, ((TextView) window(R.id.txt_count_down)).getText().toString());
            run(500);
        }
        assertNull("nothing records during the count-down", recorder());
        run(100);
        assertNull(window(R.id.txt_count_down));
        waitTimers();
        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertTrue(recorder.getOutputPath().startsWith(StorageUtils.getVideoFolder(app)));
        assertTrue(recorder.getOutputPath().endsWith(".mp4"));
        assertEquals(1280, recorder.getVideoWidth());
        assertEquals(720, recorder.getVideoHeight());
        assertEquals(24, recorder.getVideoFrameRate());
        assertEquals(4000000, recorder.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.VideoEncoder.MPEG_4_SP, recorder.getVideoEncoder());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertEquals(app.getString(R.string.record_start), notice());
        assertEquals(View.GONE, service.floatingView.getVisibility());
        assertEquals("00:00", timer());
        run(2000);
        assertEquals("00:02", timer());
    }

    // job 7
    @Test
    public void pauseFromTheControlsAndResumeFromTheNotification() throws Exception {
        set("example_list_count_down", "0");
        start(1341);
        waitTimers();
        DeviceRecorder recorder = Shadow.extract(recorder());
        System.out.println("DBG after wait " + android.os.SystemClock.uptimeMillis() + " " + windows().size() + " " + timer());
        control("Pause").performClick();
        System.out.println("DBG after click " + android.os.SystemClock.uptimeMillis() + " " + windows().size() + " " + timer());
        run(100);
        assertTrue(recorder.paused);
        assertEquals(app.getString(R.string.id_noti_recording_paused_msg), notice());
        assertNotNull("the pause button turns into resume", control("Resume"));
        String stopped = timer();
        for (int i = 0; i < 30; i++) { System.out.println("DBG " + android.os.SystemClock.uptimeMillis() + " " + timer()); run(100); }
        assertEquals(stopped, timer());
        tapNotification(R.id.btnResume);
        assertFalse(recorder.paused);
        assertEquals(app.getString(R.string.record_start), notice());
        assertNotNull(control("Pause"));
        run(2000);
        assertNotEquals(stopped, timer());
    }

    // job 8: a paused recording stopped from the notification is still finished and shown
    @Test
    public void stopFromTheNotificationFinishesTheVideoAndShowsIt() throws Exception {
        set("example_list_count_down", "0");
        start(1341);
        waitTimers();
        MediaRecorder recorder = recorder();
        String path = shadowOf(recorder).getOutputPath();
        tapNotification(R.id.btnResume); // pause
        shadowOf(app).clearNextStartedActivities();
        tapNotification(R.id.btnStop);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertNull(FloatingService.mediaProjection);
        assertNull(window(R.id.txt_timer));
        assertEquals(View.VISIBLE, service.floatingView.getVisibility());
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowVideoDialogActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(path, show.getStringExtra("VideoPath"));
        Activity dialog = Robolectric.buildActivity(ShowVideoDialogActivity.class, show).setup().get();
        assertEquals(path, shadowOf((VideoView) dialog.findViewById(R.id.video_preview)).getVideoPath());
        dialog.findViewById(R.id.btn_close_preview).performClick();
        assertTrue(dialog.isFinishing());
    }

    // job 8
    @Test
    public void screenGoingOffStopsTheRecording() throws Exception {
        set("example_list_count_down", "0");
        start(1341);
        waitTimers();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(100);
        assertNull(recorder());
        assertEquals(View.VISIBLE, service.floatingView.getVisibility());
    }

    // job 10
    @Test
    public void recordsAudioToAnAacFileAndStopsFromTheControls() throws Exception {
        set("example_list_count_down", "1");
        start(1343);
        assertNotNull(window(R.id.txt_count_down));
        run(1100);
        assertNull(window(R.id.txt_count_down));
        waitTimers();
        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertTrue(recorder.getOutputPath().startsWith(StorageUtils.getAudioFolder()));
        assertTrue(recorder.getOutputPath().endsWith(".aac"));
        assertEquals(app.getString(R.string.id_noti_audio_record_start_message), notice());
        window(R.id.txt_timer).findViewById(R.id.txt_timer).performClick();
        run(400);
        View stop = null;
        for (View v : windows())
            if (v.findViewById(R.id.img_option) != null && v.findViewById(R.id.img_option).getVisibility() == View.VISIBLE) stop = v;
        stop.performClick();
        run(100);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(app.getString(R.string.app_started), notice());
        assertEquals(View.VISIBLE, service.floatingView.getVisibility());
    }

    // job 12
    @Test
    public void videoAskedForByAnotherAppIsRecordedAndItsPathKept() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        set("example_list_count_down", "0");
        Robolectric.buildActivity(MainActivity.class, new Intent(MediaStore.ACTION_VIDEO_CAPTURE)).setup();
        service = Robolectric.buildService(FloatingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        run(600);
        ViewGroup menu = (ViewGroup) window(R.id.floating_lay).findViewById(R.id.floating_lay);
        menu.findViewWithTag(0).performClick();
        run(300);
        Intent record = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), record.getComponent().getClassName());
        assertEquals(1341, record.getIntExtra("main_floating_action_type", 0));
        start(1341);
        waitTimers();
        String saved = app.getSharedPreferences("SharedDataVideoRecorder", 0).getString("SavedFilesForVideorecordingFromOtherApp", "");
        assertTrue(saved, saved.contains(shadowOf(recorder()).getOutputPath()));
        assertNull(MainActivity.pendingSharedVideo);
    }

    // rule: the resolution first chosen is the largest the screen holds
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void firstRecordingPicksTheLargestResolutionTheScreenHolds() throws Exception {
        set("example_list_count_down", "0");
        start(1341);
        waitTimers();
        assertEquals("1920x1080", prefs.getString("resolution", null));
        assertEquals(1080, shadowOf(recorder()).getVideoWidth());
        assertEquals(1920, shadowOf(recorder()).getVideoHeight());
    }

    // rule: the video's sides follow the orientation setting, or in "Auto" the way the device is held
    @Test
    public void videoSidesFollowTheOrientation() throws Exception {
        set("example_list_count_down", "0");
        set("resolution", "1280x720");
        SensorManager sensors = app.getSystemService(SensorManager.class);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        // gravity along the device's y axis: held upright; along x: held sideways
        String[][] cases = {{"Portrait", "x", "720x1280"}, {"LandScape", "y", "1280x720"}, {"Auto", "y", "720x1280"}, {"Auto", "x", "1280x720"}};
        for (String[] c : cases) {
            set("orientation_mode", c[0]);
            start(1341);
            float[] gravity = new float[3];
            gravity[c[1].equals("x") ? 0 : 1] = 9.8f;
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
            waitTimers();
            ShadowMediaRecorder recorder = shadowOf(recorder());
            Point display = new Point();
            service.virtualDisplay.getDisplay().getRealSize(display);
            assertEquals(c[2], recorder.getVideoWidth() + "x" + recorder.getVideoHeight());
            assertEquals(c[2], display.x + "x" + display.y);
            tapNotification(R.id.btnStop);
        }
    }

    // rule: no count-down window when the setting is 0; the timer reads minutes:seconds
    @Test
    public void withoutCountDownRecordingStartsAtOnceAndTheTimerReadsMinutesAndSeconds() throws Exception {
        set("example_list_count_down", "0");
        start(1341);
        assertNull(window(R.id.txt_count_down));
        waitTimers();
        assertNotNull(recorder());
        run(65000);
        assertEquals("01:05", timer());
    }
}
