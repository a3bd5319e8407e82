/*
 * Drives the floating recording service through whole recordings under Robolectric. start brings
 * up FloatingService, opens RecordingActivity for an action and answers the screen-capture prompt
 * with ProjectionGrant's data. After that the count-down, the recorder, the floating timer and the
 * control windows run. The service is kept in a field and reused by later start calls in the same
 * test, and the statics it sets are cleared after each test. Overlay windows are found through the
 * window manager's shadow, the recorder through reflection on the service, and the notification
 * through the foreground shadow. The looper is advanced by hand, with real sleeps for timers that
 * run on their own threads.
 */
package screen.capture.video.screenrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import screen.capture.video.screenrecorder.activities.MainActivity;
import screen.capture.video.screenrecorder.activities.RecordingActivity;
import screen.capture.video.screenrecorder.activities.ShowVideoDialogActivity;
import unnamed.StorageUtils;

/**
 * The DeviceRecorder shadow replaces the standard MediaRecorder shadow for every test in this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingTest.DeviceRecorder.class)
public class RecordingTest {

    /** A recorder that pauses as a device's does, only while recording (Robolectric's pause/resume do nothing). */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * Set by pause and cleared by resume; tests read it to see whether the app paused or
         * resumed the recorder.
         */
        boolean paused;

        @Implementation
        protected void pause() {
            // The state check makes a pause sent before the recorder starts, or after it stops,
            // fail the test with an IllegalStateException.
            if (getState() != STATE_RECORDING) throw new IllegalStateException("not recording");
            paused = true;
        }

        @Implementation
        protected void resume() {
            // resume is accepted in any state.
            paused = false;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Created by the first start call and reused by later ones, so one test can record several
     * times on the same service.
     */
    private FloatingService service;

    @After
    public void clearStatics() {
        // These statics outlive the test's objects; clearing them keeps one test's projection or
        // pending video out of the next test.
        FloatingService.mediaProjection = null;
        MainActivity.pendingSharedVideo = null;
    }

    private void set(String key, String value) {
        // commit writes synchronously, so the service and activities read the new value at once.
        prefs.edit().putString(key, value).commit();
    }

    private void start(int actionType) throws Exception {
        start(actionType, Activity.RESULT_OK);
    }

    /** The service running, then RecordingActivity for the action, the capture prompt answered. */
    private void start(int actionType, int answer) throws Exception {
        // Audio permission is granted before anything starts, because the recordings below use the
        // microphone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        if (service == null) {
            service = Robolectric.buildService(FloatingService.class).create().startCommand(0, 1).get();
        }
        Activity activity = Robolectric.buildActivity(RecordingActivity.class,
                new Intent().putExtra("main_floating_action_type", actionType)).setup().get();
        // For action 1343 no capture prompt is started, so there is no request to answer; every
        // other action expects one.
        if (actionType != 1343) {
            Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
            // Grant data goes only with an OK answer; a refusal delivers null data.
            shadowOf(activity).receiveResult(capture, answer, answer == Activity.RESULT_OK ? ProjectionGrant.data() : null);
        }
        // RecordingActivity must finish itself once it has handed over to the service.
        assertTrue(activity.isFinishing());
    }

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main thread, lets the background timers (real threads) fire, runs what they hand to it. */
    private void waitTimers() throws InterruptedException {
        // The first run drains the main thread. The sleep and the loop then give the timer threads
        // up to about two more seconds, stopping as soon as something is queued, and the last run
        // executes it.
        run(0);
        Thread.sleep(150);
        for (int i = 0; i < 20 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(100);
        run(0);
    }

    /** Runs the count-down task by task (its animations move the clock), returns the numbers shown. */
    private List<String> countDown() {
        List<String> shown = new ArrayList<>();
        // Stops once at least one number has been seen and the count-down window is gone; the
        // 5000-task cap ends the loop if the window never goes.
        for (int i = 0; i < 5000 && (shown.isEmpty() || window(R.id.txt_count_down) != null); i++) {
            // Runs one task at a time so each digit is read before the next replaces it; idling in
            // bulk would jump past them.
            shadowOf(Looper.getMainLooper()).runOneTask();
            View v = window(R.id.txt_count_down);
            String number = v == null ? null : ((TextView) v.findViewById(R.id.txt_count_down)).getText().toString();
            // Each distinct number is kept once, in the order it appeared.
            if (v != null && !shown.contains(number)) shown.add(number);
        }
        return shown;
    }

    private List<View> windows() {
        // The shadow lists every view the app added to the window manager, which is the only way
        // these overlay windows are reached.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private View window(int childId) {
        // Returns the first window that contains the id, or null if none does.
        for (View v : windows()) if (v.findViewById(childId) != null) return v;
        return null;
    }

    /** The record control (pause, stop, camera) showing its button and tagged so. */
    private View control(String tag) {
        for (View v : windows()) {
            View option = v.findViewById(R.id.img_option);
            // A null tag matches a visible button that has no tag, which is how the audio stop
            // control is found below.
            if (option != null && option.getVisibility() == View.VISIBLE && Objects.equals(tag, option.getTag())) return v;
        }
        return null;
    }

    private MediaRecorder recorder() {
        // Read from the service's private field; it is null before a recording starts and after it
        // ends, as several tests assert.
        return ReflectionHelpers.getField(service, "mediaRecorder");
    }

    static String notice(FloatingService service) {
        // Reads the text line of the notification last passed to startForeground.
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void tapNotification(int buttonId) {
        // Inflates the notification's custom view into a throwaway parent and clicks the button in
        // that copy, as a tap on the notification would; 100 ms of looper time then lets the
        // service handle it.
        shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app)).findViewById(buttonId).performClick();
        run(100);
    }

    private TextView timerView() {
        // Assumes a timer window is showing; when none is, window returns null and this call
        // throws.
        return window(R.id.txt_timer).findViewById(R.id.txt_timer);
    }

    private String timer() {
        return timerView().getText().toString();
    }

    @Test
    public void recordsTheScreenWithTheSettingsAfterTheCountDown() throws Exception {
        set("resolution", "1280x720");
        set("orientation_mode", "LandScape");
        set("example_list_frame_rate", "24");
        set("example_list_bit_rate", "4000000");
        // commit here, as in set, so the service reads the value when it starts.
        prefs.edit().putBoolean("notifications_green", true).commit();
        start(1341);
        // With no count-down setting stored, the default count-down shows 3, 2 and 1.
        assertEquals(List.of("3", "2", "1"), countDown());
        waitTimers();
        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertTrue(recorder.getOutputPath().startsWith(StorageUtils.getVideoFolder(app)));
        // The stored resolution reaches the recorder in landscape order, as the orientation
        // setting asks.
        assertEquals("1280x720 24 4000000", recorder.getVideoWidth() + "x" + recorder.getVideoHeight() + " "
                + recorder.getVideoFrameRate() + " " + recorder.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.VideoEncoder.MPEG_4_SP, recorder.getVideoEncoder());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(app.getString(R.string.record_start), notice(service));
        assertEquals("00:00", timer());
        View circle = timerView().getRootView().findViewById(R.id.back_lay_record);
        // Comparing sizes as one string shows both numbers when they differ; the circle layout
        // must fill its overlay window exactly.
        assertEquals("the timer circle fits its window", timerView().getRootView().getWidth() + "x" + timerView().getRootView().getHeight(), circle.getWidth() + "x" + circle.getHeight());
        run(2500);
        // 2.5 s of looper time reads 00:02, so the timer shows whole seconds rounded down.
        assertEquals("00:02", timer());
    }

    @Test
    public void pauseFromTheControlsAndResumeFromTheNotification() throws Exception {
        set("example_list_count_down", "0");
        start(1341);
        waitTimers();
        DeviceRecorder recorder = Shadow.extract(recorder());
        // The pause button is found by its Pause tag among the visible controls.
        control("Pause").performClick();
        run(100);
        assertTrue(recorder.paused);
        assertEquals(app.getString(R.string.id_noti_recording_paused_msg), notice(service));
        assertNotNull("the pause button turns into resume", control("Resume"));
        String stopped = timer();
        run(3000);
        // While paused, three seconds pass with the timer unchanged.
        assertEquals(stopped, timer());
        // This notification button resumes here, and the stop test below uses the same button to
        // pause, so it toggles between the two.
        tapNotification(R.id.btnResume);
        assertFalse(recorder.paused);
        assertEquals(app.getString(R.string.record_start), notice(service));
        assertNotNull(control("Pause"));
        run(2000);
        // Once resumed, the timer moves on from where it stopped.
        assertNotEquals(stopped, timer());
    }

    // a paused recording stopped from the notification is still finished and shown
    @Test
    public void stopFromTheNotificationFinishesTheVideoAndShowsIt() throws Exception {
        set("example_list_count_down", "0");
        start(1341);
        waitTimers();
        MediaRecorder recorder = recorder();
        String path = shadowOf(recorder).getOutputPath();
        tapNotification(R.id.btnResume); // pause
        shadowOf(app).clearNextStartedActivities();
        // Stopping from the paused state still releases the recorder, drops the projection,
        // removes the timer window and shows the bubble again.
        tapNotification(R.id.btnStop);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertNull(FloatingService.mediaProjection);
        assertNull(window(R.id.txt_timer));
        assertEquals(View.VISIBLE, service.floatingView.getVisibility());
        // The stop starts the preview dialog with the output path in the "VideoPath" extra.
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowVideoDialogActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(path, show.getStringExtra("VideoPath"));
        // The preview activity is built from that exact intent, as the system would start it.
        Activity dialog = Robolectric.buildActivity(ShowVideoDialogActivity.class, show).setup().get();
        run(10);
        assertEquals("notification 0 is back", app.getString(R.string.app_started), notice(service));
        // The dialog's video view plays the file that was just recorded.
        assertEquals(path, shadowOf((VideoView) dialog.findViewById(R.id.video_preview)).getVideoPath());
        dialog.findViewById(R.id.btn_close_preview).performClick();
        // The close button finishes the dialog.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void screenGoingOffStopsTheRecording() throws Exception {
        set("example_list_count_down", "0");
        start(1341);
        waitTimers();
        // A screen-off broadcast alone is enough to end the recording: the recorder field is
        // cleared and the bubble comes back.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(100);
        assertNull(recorder());
        assertEquals(View.VISIBLE, service.floatingView.getVisibility());
    }

    @Test
    public void recordsAudioToAnAacFileAndStopsFromTheControls() throws Exception {
        // Audio needs no capture prompt; start skips answering one for this action.
        start(1343);
        waitTimers();
        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertTrue(recorder.getOutputPath().startsWith(StorageUtils.getAudioFolder()));
        // Audio goes into the audio folder as an .aac file, in line with the AAC encoder.
        assertTrue(recorder.getOutputPath().endsWith(".aac"));
        assertEquals(app.getString(R.string.id_noti_audio_record_start_message), notice(service));
        timerView().performClick(); // opens the controls: only stop shows for audio
        run(400);
        // The stop control has no tag, so control(null) finds it.
        control(null).performClick();
        run(100);
        // Only "no longer recording" is checked: stopped and released both pass.
        assertNotEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(app.getString(R.string.app_started), notice(service));
        assertEquals(View.VISIBLE, service.floatingView.getVisibility());
    }

    @Test
    public void videoAskedForByAnotherAppIsRecordedAndItsPathKept() throws Exception {
        // Overlay and storage permission are granted up front, before MainActivity starts.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        set("example_list_count_down", "0");
        // MainActivity is opened with ACTION_VIDEO_CAPTURE, the intent another app sends to ask
        // for a video.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(MediaStore.ACTION_VIDEO_CAPTURE)).setup();
        // The service is built from the intent MainActivity itself started, so it sees what
        // MainActivity passed on.
        service = Robolectric.buildService(FloatingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        run(600);
        window(R.id.floating_lay).findViewWithTag(0).performClick(); // the menu opened at once: tap video
        run(300);
        // Picking video from the menu asks RecordingActivity for action 1341, the same action the
        // other tests start directly.
        assertEquals(1341, shadowOf(app).getNextStartedActivity().getIntExtra("main_floating_action_type", 0));
        start(1341);
        waitTimers();
        // The output path is kept in the app's private preferences under this key while the
        // recording runs.
        String saved = app.getSharedPreferences("SharedDataVideoRecorder", Context.MODE_PRIVATE).getString("SavedFilesForVideorecordingFromOtherApp", "");
        String path = shadowOf(recorder()).getOutputPath();
        assertTrue(saved, saved.contains(path));
        assertNull(MainActivity.pendingSharedVideo);
        main.pause().resume();
        // Resuming MainActivity during recording does not finish it.
        assertFalse("no video to hand back while recording", main.get().isFinishing());
        tapNotification(R.id.btnStop);
        main.pause().resume(); // the user is back in the app that asked
        // After the stop, resuming returns RESULT_OK with a content URI from the app's
        // FileProvider, authority package name plus ".files", for the recorded file, with read
        // permission granted.
        assertEquals(Activity.RESULT_OK, shadowOf(main.get()).getResultCode());
        Intent result = shadowOf(main.get()).getResultIntent();
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".files", new File(path)), result.getData());
        assertNotEquals(0, result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    // refusing the screen capture leaves the bubble as it was
    @Test
    public void refusedCaptureLeavesTheBubble() throws Exception {
        // The prompt is refused, so no grant data is delivered.
        start(1341, Activity.RESULT_CANCELED);
        waitTimers();
        // Nothing was recorded and no projection was kept.
        assertNull(FloatingService.mediaProjection);
        assertNull(recorder());
        assertEquals(View.VISIBLE, service.floatingView.getVisibility());
    }

    // the resolution first chosen is the largest the screen holds
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void firstRecordingPicksTheLargestResolutionTheScreenHolds() throws Exception {
        set("example_list_count_down", "0");
        // 360 x 640 dp at xxhdpi (three pixels per dp) is a 1080 x 1920 px screen. With no
        // resolution stored, 1920x1080 is chosen and saved, and the recorder gets it as 1080 wide
        // and 1920 high.
        start(1341);
        waitTimers();
        assertEquals("1920x1080", prefs.getString("resolution", null));
        assertEquals(1080, shadowOf(recorder()).getVideoWidth());
        assertEquals(1920, shadowOf(recorder()).getVideoHeight());
    }

    // the video's sides follow the orientation setting, or in "Auto" the way the device is held
    @Test
    public void videoSidesFollowTheOrientation() throws Exception {
        set("example_list_count_down", "0");
        set("resolution", "1280x720");
        // An accelerometer is registered so the service has a sensor to listen to when it works
        // out how the device is held.
        ShadowSensorManager shadowSensors = shadowOf(app.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        // gravity along the device's y axis: held upright; along x: held sideways
        String[][] cases = {{"Portrait", "x", "720x1280"}, {"LandScape", "y", "1280x720"}, {"Auto", "y", "720x1280"}, {"Auto", "x", "1280x720"}};
        for (String[] c : cases) {
            set("orientation_mode", c[0]);
            start(1341);
            float[] gravity = new float[3];
            // 9.8 along x means held sideways, along y held upright; the other axes stay 0.
            gravity[c[1].equals("x") ? 0 : 1] = 9.8f;
            // The event is sent after start but before waitTimers lets recording begin, so Auto
            // mode sees it when the video's sides are chosen.
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
            waitTimers();
            Point display = new Point();
            // The virtual display must get the same sides as the video.
            service.virtualDisplay.getDisplay().getRealSize(display);
            assertEquals(c[2], shadowOf(recorder()).getVideoWidth() + "x" + shadowOf(recorder()).getVideoHeight());
            assertEquals(c[2], display.x + "x" + display.y);
            // Stopping ends this case's recording, so the next case starts afresh on the same
            // service.
            tapNotification(R.id.btnStop);
        }
    }

    // no count-down when the setting is 0; the timer reads minutes:seconds
    @Test
    public void withoutCountDownRecordingStartsAtOnceAndTheTimerReadsMinutesAndSeconds() throws Exception {
        set("example_list_count_down", "0");
        start(1341);
        // A single task runs RecordingActivity's hand-over, which already hides the bubble.
        shadowOf(Looper.getMainLooper()).runOneTask(); // RecordingActivity's hand-over
        assertEquals(View.GONE, service.floatingView.getVisibility());
        // A count-down setting of 0 means no count-down window appears at all.
        assertNull(window(R.id.txt_count_down));
        waitTimers();
        assertNotNull(recorder());
        // 65.5 s of looper time reads 01:05, minutes and seconds with whole seconds rounded down.
        run(65500);
        assertEquals("01:05", timer());
    }
}
