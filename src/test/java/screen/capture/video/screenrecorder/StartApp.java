/*
 * Follows the launch chain one activity at a time. Each activity is built from the intent the
 * previous one recorded, the main looper is idled, and the loop stops once an activity starts
 * nothing. The last service intent seen is used to build FloatingService. Its overlay windows and
 * expanded notification are then printed by describe and drawn to PNG files by save. Both helpers
 * work on any view tree, and save gives a size to views that were never laid out.
 */
package screen.capture.video.screenrecorder;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;

import screen.capture.video.screenrecorder.activities.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start command (see README): launches the app from its launcher activity under
 * Robolectric, as a phone's launcher would, then prints the overlay windows and the notification that the
 * app put on screen and saves each window as a PNG in target/screen/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true); // the user grants "display over other apps"
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE); // and storage
        Intent next = new Intent(app, SplashActivity.class);
        Intent service = null;
        // The loop ends only when an activity starts no other activity.
        while (next != null) {
            System.out.println("started activity: " + next.getComponent().getClassName());
            Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) service = started;
        }
        System.out.println("started service: " + service.getComponent().getClassName());
        FloatingService floating = Robolectric.buildService(FloatingService.class, service).create().startCommand(0, 1).get();
        // Moves Robolectric's clock forward 2 s so that the service's delayed setup runs before
        // windows are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        WindowManager wm = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
        File dir = new File("target/screen");
        dir.mkdirs();
        int n = 0;
        // LinkedHashSet drops views listed twice while keeping the order in which they were added,
        // and the window numbers follow that order.
        for (View v : new java.util.LinkedHashSet<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            if (lp.type < WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) continue; // the finished activities
            System.out.println("window " + n + ": " + describe(v, "  ") + " at " + lp.x + "," + lp.y
                    + " size " + v.getWidth() + "x" + v.getHeight());
            // n grows only for overlay windows, so the files run window-0, window-1 and so on with
            // no gaps.
            save(v, new File(dir, "window-" + n++ + ".png"));
        }
        Notification notification = shadowOf(floating).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        FrameLayout parent = new FrameLayout(app);
        // The content is described before it is attached. parent has never been laid out, so save
        // measures it within 1080x1920.
        View content = notification.bigContentView.apply(app, parent);
        System.out.println("notification buttons: " + describe(content, "  "));
        parent.addView(content);
        save(parent, new File(dir, "notification.png"));
        System.out.println("PNGs in " + dir.getAbsolutePath());
    }

    /**
     * Recursive: each child goes on its own line, indented two more spaces per level. Ids appear
     * by resource entry name, and hidden views are marked gone or invisible.
     */
    private static String describe(View v, String indent) {
        StringBuilder s = new StringBuilder(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) s.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
        if (v instanceof TextView) s.append(" \"").append(((TextView) v).getText()).append('"');
        if (v.getVisibility() != View.VISIBLE) s.append(v.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append('\n').append(indent).append(describe(((ViewGroup) v).getChildAt(i), indent + "  "));
            }
        }
        return s.toString();
    }

    private static void save(View v, File file) throws Exception {
        // A view never laid out is measured within 1080x1920 and placed at 0,0 with at least 1x1.
        // A view that measures 0x0 therefore yields a 1x1 bitmap, since createBitmap rejects zero
        // sizes.
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            v.layout(0, 0, Math.max(1, v.getMeasuredWidth()), Math.max(1, v.getMeasuredHeight()));
        }
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument does not change lossless PNG output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
