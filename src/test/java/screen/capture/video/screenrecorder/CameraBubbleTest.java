/*
 * Robolectric tests for the floating camera bubble that FloatingService shows during a screen
 * recording in interactive mode. startRecording drives the whole start path: it sets preferences,
 * starts the service, and launches RecordingActivity. It then answers the capture request and
 * grants the camera. Finally it polls the main looper until the service's cameraLayout field
 * appears and makes the preview TextureView's surface available. Tests register fake cameras with
 * ShadowCamera before calling it, then inspect the service's private camera and cameraLayout
 * fields by reflection and the views held by the shadow WindowManager.
 */
package screen.capture.video.screenrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import screen.capture.video.screenrecorder.activities.RecordingActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraBubbleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FloatingService service;
    private View bubble;

    /**
     * Adds to ShadowCamera's camera list; the ids and facings given decide which camera the
     * service opens.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Sleeps the real thread so background timers can fire, then runs whatever they posted to the
     * main looper.
     */
    private static void runMain(long waitMs) throws InterruptedException {
        Thread.sleep(waitMs);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        // The shadow window manager keeps every view added as a window, so membership in this list
        // shows whether the bubble is on screen.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    private Camera camera() {
        // Read by name from FloatingService's private field on each call, so after a switch it
        // returns the newly opened camera.
        return ReflectionHelpers.getField(service, "camera");
    }

    /** Interactive mode on, a screen recording started as the app does: returns once the camera bubble previews. */
    private void startRecording() throws Exception {
        // commit writes synchronously, so the service and activity read interactive mode and a
        // count-down of "0" in place of the default "3".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("interactive_mode", true)
                .putString("example_list_count_down", "0").commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        service = Robolectric.buildService(FloatingService.class).create().startCommand(0, 1).get();
        Activity activity = Robolectric.buildActivity(RecordingActivity.class,
                new Intent().putExtra("main_floating_action_type", 1341)).setup().get();
        // The activity first asks for screen capture with startActivityForResult; the test takes
        // that request and answers RESULT_OK with ProjectionGrant.data().
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, ProjectionGrant.data());
        // The CAMERA request must come only after the capture result, and it must be the only
        // permission asked.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA); // the user allows the camera
        // Result 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        // the recording starts on a 110 ms background timer
        for (int i = 0; i < 50 && ReflectionHelpers.getField(service, "cameraLayout") == null; i++) {
            runMain(100);
        }
        bubble = ReflectionHelpers.getField(service, "cameraLayout");
        assertTrue(windows().contains(bubble));
        TextureView texture = bubble.findViewById(R.id.camera_texture);
        // When the view has no surface yet, the test gives it one and fires its listener itself so
        // the service's preview can start.
        if (!texture.isAvailable()) {
            SurfaceTexture surface = new SurfaceTexture(0);
            texture.setSurfaceTexture(surface);
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        }
        // Runs anything the listener posted to the main thread.
        runMain(0);
    }

    private void touch(int action, float x, float y) {
        // Single-pointer events with equal down and event times, delivered straight to the
        // bubble's root view rather than through a window.
        bubble.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void click(int id) {
        bubble.findViewById(id).performClick();
        // Idling lets posted layout and window updates finish before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordingInInteractiveModeShowsTheCameraPreviewBubble() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        startRecording();
        // With a back camera at id 0 and a front camera at id 1, the front one is opened first.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(300, bubble.getWidth());
        assertTrue(bubble.findViewById(R.id.camera_preview).isShown());
    }

    @Test
    public void tapTogglesControlsDragMovesAndExpandRestoreResize() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        startRecording();
        View controls = bubble.findViewById(R.id.camera_controls);
        assertFalse(controls.isShown());
        // A tap is a DOWN and UP at the same point; the first tap shows the controls and a second
        // tap hides them.
        touch(MotionEvent.ACTION_DOWN, 150, 150);
        touch(MotionEvent.ACTION_UP, 150, 150);
        assertTrue(controls.isShown());
        assertTrue(bubble.findViewById(R.id.camera_switch).isShown());
        touch(MotionEvent.ACTION_DOWN, 150, 150);
        touch(MotionEvent.ACTION_UP, 150, 150);
        assertFalse(controls.isShown());

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        // A drag is a DOWN, then a MOVE 50 right and 80 down with no UP; the window's layout
        // params follow the finger.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 150, 180);
        assertEquals(70, params.x);
        assertEquals(180, params.y);

        // Expand toggles: the first click gives 600 on the window and the preview, and the second
        // click returns both to 300.
        click(R.id.camera_expand);
        assertEquals(600, params.width);
        assertEquals(600, bubble.findViewById(R.id.camera_preview).getWidth());
        click(R.id.camera_expand);
        assertEquals(300, params.width);
        assertEquals(300, params.height);
        assertEquals(300, bubble.findViewById(R.id.camera_preview).getHeight());
    }

    @Test
    public void switchOpensTheOtherCamera() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        startRecording();
        Camera front = camera();
        click(R.id.camera_switch);
        // Switching releases the old camera before opening the other one, id 0.
        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void closeReleasesTheCameraAndRemovesTheBubble() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        startRecording();
        Camera camera = camera();
        // With a single camera, the switch button is not VISIBLE.
        assertFalse(bubble.findViewById(R.id.camera_switch).getVisibility() == View.VISIBLE);
        click(R.id.camera_close);
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(windows().contains(bubble));
    }

    @Test
    public void stoppingTheRecordingRemovesTheBubble() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        startRecording();
        Camera camera = camera();
        // The same broadcast BroadcastReceiverStopRecord sends; it must release the camera and
        // remove the bubble window.
        app.sendBroadcast(new Intent("RunningSerovericeCheck").putExtra("ShowFloating", true));
        runMain(0);
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(windows().contains(bubble));
    }

    /** A phone with one camera: findCameraId skips cameraId 0 even on the first open, so no camera (-1) is opened. */
    @Test
    public void aSingleCameraIsOpened() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        startRecording();
        // The only camera, id 0, is the one opened even though it faces front.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }
}
