/*
 * Exercises the app's start path and the floating bubble under Robolectric. launch walks
 * SplashActivity, then MainActivity, then FloatingService with overlay and storage permissions
 * granted, and the tests act on the overlay windows the service adds. overlays reads the shadow
 * WindowManager's view list, keeping each attached system-window view once. bubble and menu pick
 * from that list by id, so null means the window is not on screen. touch dispatches events with
 * given coordinates, and idle moves Robolectric's clock forward, so hold times are simulated
 * rather than waited. Other tests cover the notification buttons, the receivers' broadcasts and
 * MainActivity's permission and video-capture flows.
 */
package screen.capture.video.screenrecorder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import screen.capture.video.screenrecorder.activities.GalleryActivity;
import screen.capture.video.screenrecorder.activities.MainActivity;
import screen.capture.video.screenrecorder.activities.RecordingActivity;
import screen.capture.video.screenrecorder.activities.SplashActivity;
import screen.capture.video.screenrecorder.receivers.BroadcastReceiverPauseRecord;
import screen.capture.video.screenrecorder.receivers.BroadcastReceiverResumeRecord;
import screen.capture.video.screenrecorder.receivers.BroadcastReceiverStopRecord;
import unnamed.MenuButton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndBubbleTest {
    /**
     * Class names compared with the components of started intents.
     */
    private static final String REC = RecordingActivity.class.getName(), GALLERY = GalleryActivity.class.getName();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Preference file where the bubble's posX and posY are asserted after a drag.
     */
    private final SharedPreferences bubblePrefs = app.getSharedPreferences("SharedDataVideoRecorder", Context.MODE_PRIVATE);

    /** Splash -> Main -> FloatingService, as a launcher starts the app. */
    private FloatingService launch() {
        // Both grants come first; without them MainActivity asks for permissions instead of
        // starting the service, as missingStorageThenOverlayPermissionsAreAskedForFirst shows.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each activity must finish after starting the next one. getNextStartedActivity and
        // getNextStartedService remove the intent they return, so each intent is consumed once.
        assertTrue(Robolectric.buildActivity(SplashActivity.class).setup().get().isFinishing());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(MainActivity.class, main).setup().get().isFinishing());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FloatingService.class.getName(), service.getComponent().getClassName());
        // The service is built from the recorded intent, so it sees the same extras. idle(100)
        // runs the setup work it posts.
        FloatingService floating = Robolectric.buildService(FloatingService.class, service).create().startCommand(0, 1).get();
        idle(100);
        return floating;
    }

    private List<View> overlays() {
        List<View> views = new ArrayList<>(); // the overlay windows now on screen
        // The same view may be listed more than once, hence the contains check. The type filter
        // drops the activities' own windows. Only attached views count, which is what lets
        // bubble() and menu() return null after a window is removed.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (params(v).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW && v.isAttachedToWindow() && !views.contains(v)) views.add(v);
        }
        return views;
    }

    private View bubble() {
        for (View v : overlays()) if (v.getId() == R.id.img_float) return v;
        return null;
    }

    private ViewGroup menu() {
        for (View v : overlays()) if (v.getId() == R.id.floating_lay) return (ViewGroup) v;
        return null;
    }

    /**
     * Assumes every listed view was added with WindowManager.LayoutParams; any other params would
     * throw ClassCastException.
     */
    private static WindowManager.LayoutParams params(View v) {
        return (WindowManager.LayoutParams) v.getLayoutParams();
    }

    /**
     * Down time and event time are both now. Because a freshly obtained event is not offset by any
     * parent, the same numbers serve as both raw and local coordinates.
     */
    private static void touch(View v, int action, float rawX, float rawY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, rawX, rawY, 0));
    }

    /**
     * Down and up arrive at the same clock time, so the press lasts 0 ms. idle(600) then runs what
     * the tap posts, such as opening the menu.
     */
    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 20, 300);
        touch(v, MotionEvent.ACTION_UP, 20, 300);
        idle(600);
    }

    private View notificationButtons(FloatingService floating) {
        // Each call inflates a fresh copy of the expanded RemoteViews into a throwaway
        // FrameLayout, so its buttons can be found and clicked.
        return shadowOf(floating).getLastForegroundNotification().bigContentView.apply(app, new FrameLayout(app));
    }

    /**
     * Advances Robolectric's clock by ms and runs tasks that fall due, with no real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void launchShowsBubbleAndNotificationWithItsButtons() {
        FloatingService floating = launch();
        assertEquals(View.VISIBLE, bubble().getVisibility());
        View buttons = notificationButtons(floating);
        for (int id : new int[]{R.id.btn_camera, R.id.btn_video, R.id.btn_gallery, R.id.btn_close, R.id.btn_audio_record}) {
            assertNotNull(buttons.findViewById(id));
        }
    }

    // a touch shorter than 680 ms is a tap, so the finger is held before it drags
    @Test
    public void dragMovesBubbleAndReleaseSnapsItToASideAndKeepsThePosition() {
        launch();
        View bubble = bubble();
        int startY = params(bubble).y;
        // The finger is held 700 ms, then moves from (20,100) to (170,40), a shift of +150 and
        // -60. The bubble follows the shift, so its x goes from 0 to 150 and its y drops by 60.
        touch(bubble, MotionEvent.ACTION_DOWN, 20, 100);
        idle(700);
        touch(bubble, MotionEvent.ACTION_MOVE, 170, 40);
        assertEquals(150, params(bubble).x);
        assertEquals(startY - 60, params(bubble).y);
        // The right-hand side is the display width minus the bubble's width. Release must put x
        // there and save the final x and y.
        int right = app.getResources().getDisplayMetrics().widthPixels - bubble.getWidth();
        touch(bubble, MotionEvent.ACTION_UP, 170, 40);
        idle(500);
        assertNull("a drag is not a tap: no menu", menu());
        assertEquals(right, params(bubble).x);
        assertEquals(right, bubblePrefs.getInt("posX", -1));
        assertEquals(startY - 60, bubblePrefs.getInt("posY", -1));
    }

    @Test
    public void longPressShowsCloseTargetAndDroppingOnItStopsTheService() {
        FloatingService floating = launch();
        View bubble = bubble();
        View close = null;
        // Any overlay other than the bubble is taken as the close target; if there were several,
        // the last one listed wins.
        for (View v : overlays()) if (v != bubble) close = v;
        assertEquals(View.GONE, close.getVisibility());
        touch(bubble, MotionEvent.ACTION_DOWN, 20, 300);
        idle(800);
        assertEquals(View.VISIBLE, close.getVisibility());
        // The bubble is dragged onto the close target's window coordinates. Dropping it there
        // makes the service stop itself and removes the bubble window.
        touch(bubble, MotionEvent.ACTION_MOVE, params(close).x, params(close).y);
        touch(bubble, MotionEvent.ACTION_UP, params(close).x, params(close).y);
        idle(10);
        assertTrue(shadowOf(floating).isStoppedBySelf());
        assertNull(bubble());
        assertNull("long click setting 0 does nothing", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tapOpensRadialMenuAndTapAgainClosesIt() {
        launch();
        View bubble = bubble();
        tap(bubble);
        ViewGroup menu = menu();
        // The bubble window is removed while the menu is shown.
        assertNull(bubble());
        int buttons = 0;
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof MenuButton && child.getVisibility() == View.VISIBLE) buttons++;
        }
        // Only visible MenuButton children are counted.
        assertEquals(4, buttons);
        // Clicking the menu's background closes it, and the very same bubble view object is put
        // back.
        menu.performClick();
        idle(600);
        assertNull(menu());
        assertSame(bubble, bubble());
    }

    @Test
    public void firstRunHintShowsOnceAndHighlightsRecordButton() {
        launch();
        tap(bubble());
        ViewGroup menu = menu();
        // The hint is the menu's last child, and the MenuButton tagged 0 carries an animation on
        // its image.
        TextView hint = (TextView) menu.getChildAt(menu.getChildCount() - 1);
        assertEquals(app.getString(R.string.tap_start_recording), hint.getText().toString());
        assertNotNull(((MenuButton) menu.findViewWithTag(0)).getImageView().getAnimation());
        menu.performClick();
        idle(600);
        tap(bubble());
        assertFalse("no hint the second time", menu().getChildAt(menu().getChildCount() - 1) instanceof TextView);
    }

    @Test
    public void longClickDoesTheChosenAction() {
        launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String[] targets = {REC, REC, REC, GALLERY, GALLERY};
        // For setting value v, index v - 1 applies. Values 1 and 2 open RecordingActivity with
        // type 1341, and 3 opens it with 1340. Values 4 and 5 open GalleryActivity with no type,
        // so the default -1 is read. Only value 5 adds Settings=true.
        int[] types = {1341, 1341, 1340, -1, -1};
        for (int value = 1; value <= 5; value++) {
            prefs.edit().putString("example_list_long_click", String.valueOf(value)).apply();
            touch(bubble(), MotionEvent.ACTION_DOWN, 20, 300);
            // A 600 ms hold with no MOVE between down and up counts as a long click, not a tap.
            idle(600);
            touch(bubble(), MotionEvent.ACTION_UP, 20, 300);
            idle(600);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(targets[value - 1], started.getComponent().getClassName());
            assertEquals(types[value - 1], started.getIntExtra("main_floating_action_type", -1));
            assertEquals(value == 5, started.getBooleanExtra("Settings", false));
            assertNull("long press is no tap", menu());
        }
    }

    @Test
    public void notificationButtonsReachTheirReceivers() {
        FloatingService floating = launch();
        View buttons = notificationButtons(floating);
        // ids, targets and types are parallel arrays: camera gives 1340, video 1341 and audio
        // 1343. Gallery and the app icon carry no type.
        int[] ids = {R.id.btn_camera, R.id.btn_video, R.id.btn_audio_record, R.id.btn_gallery, R.id.img_app_icon};
        String[] targets = {REC, REC, REC, GALLERY, SplashActivity.class.getName()};
        int[] types = {1340, 1341, 1343, -1, -1};
        for (int i = 0; i < ids.length; i++) {
            buttons.findViewById(ids[i]).performClick();
            // idle(10) runs what each click posts before its started activity is taken from the
            // queue.
            idle(10);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(targets[i], started.getComponent().getClassName());
            assertEquals(types[i], started.getIntExtra("main_floating_action_type", -1));
        }
        // The close button must stop FloatingService, which is recorded as the next stopped
        // service.
        buttons.findViewById(R.id.btn_close).performClick();
        idle(10);
        assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // the receivers of notifications 1 and 4 tell the service what to do
    @Test
    public void recordingReceiversBroadcastToTheService() {
        Class<?>[] receivers = {BroadcastReceiverPauseRecord.class, BroadcastReceiverResumeRecord.class, BroadcastReceiverStopRecord.class};
        String[] extras = {"PauseRecording", "ResumeRecording", "ShowFloating"};
        for (int i = 0; i < receivers.length; i++) {
            // Each receiver is addressed explicitly. getBroadcastIntents also lists these sends,
            // so only the last entry is the receiver's own broadcast with action
            // "RunningSerovericeCheck".
            app.sendBroadcast(new Intent(app, receivers[i]));
            idle(10);
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            Intent last = sent.get(sent.size() - 1);
            assertEquals("RunningSerovericeCheck", last.getAction());
            assertTrue(last.getBooleanExtra(extras[i], false));
        }
    }

    @Test
    public void missingStorageThenOverlayPermissionsAreAskedForFirst() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Storage is requested first, through requestPermissions.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(main).getNextStartedActivityForResult(); // the permission prompt
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // the user allows it
        // The result is delivered by hand with request code 2 and a grant. The activity then asks
        // for the overlay permission through the settings screen for this package.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), ask.getData());
        // No service starts until the overlay result comes back with the permission on.
        assertNull(shadowOf(app).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true); // the user grants it
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
        assertNotNull(shadowOf(app).getNextStartedService());
        assertTrue(main.isFinishing());
    }

    @Test
    public void videoAskedByAnotherAppIsMarkedForTheServiceAndACancelledCaptureAnswersCancelled() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A capture request from another app sets the static MainActivity.pendingSharedVideo and
        // starts the service with started_from_other_apps. MainActivity stays open waiting.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(MediaStore.ACTION_VIDEO_CAPTURE)).setup();
        assertNotNull(MainActivity.pendingSharedVideo);
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("started_from_other_apps", false));
        assertFalse("it waits for the video", main.get().isFinishing());
        Activity recording = Robolectric.buildActivity(RecordingActivity.class, new Intent().putExtra("main_floating_action_type", 1341)).setup().get();
        // Cancelling RecordingActivity's request clears pendingSharedVideo. When MainActivity
        // resumes, it finishes and answers RESULT_CANCELED.
        shadowOf(recording).receiveResult(shadowOf(recording).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(MainActivity.pendingSharedVideo);
        main.pause().resume(); // the user is back in the app that asked
        assertTrue(main.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main.get()).getResultCode());
        ShadowSettings.setCanDrawOverlays(false); // another request; the user leaves "display over other apps" off
        MainActivity refused = Robolectric.buildActivity(MainActivity.class, new Intent(MediaStore.ACTION_VIDEO_CAPTURE)).setup().get();
        assertNotNull(MainActivity.pendingSharedVideo);
        // Cancelling the overlay settings screen also finishes and clears pendingSharedVideo.
        // Asserting null at the end leaves the static cleared.
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
        assertNull(MainActivity.pendingSharedVideo);
    }
}
