/*
 * Drives screenshot capture through FloatingService under Robolectric. startWithGrant builds the
 * service and a RecordingActivity for an action type, then answers that activity's next started
 * activity with RESULT_OK and ProjectionGrant.data(). shoot then waits until the service has made
 * its ImageReader, posts frames onto the reader's surface, and checks the one JPEG saved and the
 * notification that opens it. ShadowFrame replaces getPlanes on the reader's images. The two tests
 * share this path, one from the idle bubble and one while a MediaRecorder runs, and differ in how
 * many displays remain and whether FloatingService.mediaProjection is cleared.
 */
package screen.capture.video.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import screen.capture.video.screenrecorder.activities.GalleryActivity;
import screen.capture.video.screenrecorder.activities.RecordingActivity;
import unnamed.StorageUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenshotTest.ShadowFrame.class)
public class ScreenshotTest {
    /**
     * Extra pixels added to every row of the plane, so that the row stride is larger than width
     * times the pixel stride.
     */
    static final int PADDING = 16;

    /** The display's frame: an RGBA plane whose rows are padded (Robolectric's image has no planes). */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowFrame extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * The Image being shadowed; its width and height size the plane.
         */
        @RealObject Image image;

        /**
         * Builds one plane through reflection on the nested SurfacePlane class. The constructor
         * arguments are matched by their exact types and order: the owning image, the row stride,
         * a pixel stride of 4 and the buffer. allocateDirect fills the buffer with zeros, so every
         * frame is uniformly black, and the test checks only the JPEG header and size.
         */
        @Implementation
        protected Image.Plane[] getPlanes() throws Exception {
            // For an image 1080 pixels wide this gives (1080 + 16) * 4 = 4384 bytes per row
            // against 4320 bytes of pixels. Code that assumed rows of width * 4 bytes would shift
            // every row after the first.
            int rowStride = (image.getWidth() + PADDING) * 4;
            ByteBuffer pixels = ByteBuffer.allocateDirect(rowStride * image.getHeight());
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            return new Image.Plane[]{(Image.Plane) ReflectionHelpers.callConstructor(plane,
                    ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, rowStride),
                    ClassParameter.from(int.class, 4), ClassParameter.from(ByteBuffer.class, pixels))};
        }
    }

    /**
     * Shared by the helpers for system services and for the image folder.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Thread.sleep waits in real time and does not move Robolectric's clock. idle() then runs what
     * is queued on the main looper, including anything posted by work driven by wall-clock time
     * during the sleep.
     */
    private static void runMain(long waitMs) throws InterruptedException {
        Thread.sleep(waitMs);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The service is built and started before the activity, and actionType travels as
     * main_floating_action_type. runMain(0) lets the main looper handle the delivered result
     * before the service is returned.
     */
    private FloatingService startWithGrant(int actionType) throws Exception {
        FloatingService service = Robolectric.buildService(FloatingService.class).create().startCommand(0, 1).get();
        Activity activity = Robolectric.buildActivity(RecordingActivity.class,
                new Intent().putExtra("main_floating_action_type", actionType)).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                ProjectionGrant.data());
        runMain(0);
        return service;
    }

    /** Waits out the screenshot's timer, posts frames on the reader's surface, checks the JPEG and notification 2. */
    private Intent shoot(FloatingService service, int displaysAfter, int frames) throws Exception {
        // Polls at most 50 times with 100 ms of real time each, about 5 s; if the reader never
        // appears, the next line throws NullPointerException.
        for (int i = 0; i < 50 && service.imageReader == null; i++) runMain(100); // the 700 ms timer
        Surface surface = service.imageReader.getSurface();
        // Each lock and post pair pushes one frame into the reader, and that frame's planes come
        // from ShadowFrame.
        for (int i = 0; i < frames; i++) surface.unlockCanvasAndPost(surface.lockCanvas(null));
        runMain(0);
        // The count includes the default display, so 1 leaves only that display.
        assertEquals(displaysAfter, app.getSystemService(DisplayManager.class).getDisplays().length);
        File[] images = new File(StorageUtils.getImageFolder(app)).listFiles();
        // Exactly one file is expected, even when two frames were posted.
        assertEquals(1, images.length);
        Point screen = new Point();
        app.getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(screen);
        // inJustDecodeBounds fills outWidth and outHeight without decoding pixels. The saved size
        // must equal the real display size, so the row padding must not widen the image.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(images[0].getPath(), size);
        byte[] jpeg = Files.readAllBytes(images[0].toPath());
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8); // JPEG start of image
        assertEquals(screen.x, size.outWidth);
        assertEquals(screen.y, size.outHeight);
        // The saved intent of the last foreground notification's contentIntent is what tapping
        // that notification would start.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(GalleryActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("Imagegallery", false));
        assertEquals(images[0].getAbsolutePath(), open.getStringExtra("VideopPlay"));
        return open;
    }

    @Test
    public void screenshotFromTheMenuSavesTheScreenAndShowsTheBubbleAgain() throws Exception {
        // Action type 1340; the bubble is hidden while the capture runs.
        FloatingService service = startWithGrant(1340);
        assertEquals(View.GONE, service.floatingView.getVisibility());
        Intent open = shoot(service, 1, 2); // the mirrored screen's next frame comes after the reader is closed
        // After the capture the projection is dropped and the bubble returns.
        assertNull(FloatingService.mediaProjection);
        assertEquals(View.VISIBLE, service.floatingView.getVisibility());
        Robolectric.buildActivity(GalleryActivity.class, open).setup(); // the user taps notification 2
        runMain(0);
        assertEquals("notification 0 is back", app.getString(R.string.app_started), RecordingTest.notice(service));
    }

    @Test
    public void cameraButtonWhileRecordingSavesTheScreenAndRecordingGoesOn() throws Exception {
        // The countdown preference is set to "0" and RECORD_AUDIO is granted before the service
        // starts. runMain(1000) then gives one second of real time before the recorder field is
        // read.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("example_list_count_down", "0").commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        FloatingService service = startWithGrant(1341);
        runMain(1000);
        // Private fields are read by name; the recorder is kept so its state can be checked after
        // the screenshot.
        MediaRecorder recorder = ReflectionHelpers.getField(service, "mediaRecorder");
        View cameraButton = ReflectionHelpers.getField(service, "cameraButton");
        cameraButton.performClick();
        Intent open = shoot(service, 2, 1); // the screen and the recording's display
        // The projection stays, since the recording still uses it.
        assertNotNull(FloatingService.mediaProjection);
        Robolectric.buildActivity(GalleryActivity.class, open).setup(); // the user taps notification 2
        runMain(0);
        assertNotEquals("notification 0 waits for the stop", app.getString(R.string.app_started), RecordingTest.notice(service));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The output path is captured before stopping. After stopButton is clicked, the next
        // started activity must carry that same path as "VideoPath".
        String video = shadowOf(recorder).getOutputPath();
        ((View) ReflectionHelpers.getField(service, "stopButton")).performClick();
        runMain(0);
        assertEquals(video, shadowOf(app).getNextStartedActivity().getStringExtra("VideoPath"));
        assertTrue(video.endsWith(".mp4"));
    }
}
