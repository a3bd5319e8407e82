/*
 * Robolectric tests for GalleryActivity, reached from FloatingService's bubble long-click and from
 * notification-style intents. They cover video ordering and the FileProvider viewer launch, the
 * image list feeding ImageEditActivity, the settings screen and its stored defaults, the options
 * menu, the empty view and new intents. Files are created in the real StorageUtils folders of each
 * test's own storage, and FileProvider's cached roots are cleared before every test. longClick
 * sets example_list_long_click, long-clicks the service's bubble and returns the activity intent
 * that produced, which the test then builds itself.
 */
package screen.capture.video.screenrecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.TreeMap;

import screen.capture.video.screenrecorder.activities.GalleryActivity;
import screen.capture.video.screenrecorder.imgedit.ImageEditActivity;
import unnamed.AppSettings;
import unnamed.StorageUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Each test has its own storage folder; FileProvider keeps the first one it saw. */
    @Before
    public void forgetStorageRoot() {
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    // starts the service and long-clicks its bubble with the given example_list_long_click action
    private Intent longClick(String action) {
        // commit writes before the service starts, so the long click sees the new action.
        prefs.edit().putString("example_list_long_click", action).commit();
        // The service adds its bubble window during startCommand, so the bubble can be found among
        // the WindowManager's views straight after.
        Robolectric.buildService(FloatingService.class).create().startCommand(0, 1);
        // Every window is searched for img_float; windows without one give null and are skipped.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            View bubble = v.findViewById(R.id.img_float);
            if (bubble != null) bubble.performLongClick();
        }
        // Null if the long click started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private File file(String folder, String name, long modified) throws Exception {
        File f = new File(folder, name);
        assertTrue(f.createNewFile());
        // The gallery orders by this time; the boolean result is ignored.
        f.setLastModified(modified);
        return f;
    }

    // picks an item in a ListPreference's dialog; the choice lands when the dialog closes (the dismiss
    // ListPreference posts to the dialog's window never runs here: its window stays unattached)
    private static void choose(int item) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    private static int position(ListView list, String key) {
        for (int i = 0; i < list.getCount(); i++) {
            // Every row is cast to Preference; a row of another type would throw
            // ClassCastException.
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) return i;
        }
        throw new AssertionError(key + " is not on the screen");
    }

    private static String names(ListView list) {
        String names = "";
        // Joins each item's toString with a trailing space that trim then drops; an empty list
        // gives "".
        for (int i = 0; i < list.getCount(); i++) names += list.getItemAtPosition(i) + " ";
        return names.trim();
    }

    @Test
    public void longClickGalleryListsVideosNewestFirstAndTapOpensViewer() throws Exception {
        String videos = StorageUtils.getVideoFolder(app);
        // Created out of order on purpose, so only a sort by lastModified, newest first, yields
        // new, mid, old.
        file(videos, "old.mp4", 1_000_000);
        File newest = file(videos, "new.mp4", 3_000_000);
        file(videos, "mid.mp4", 2_000_000);

        // Long-click action "4" leads to the video gallery.
        ListView list = list(Robolectric.buildActivity(GalleryActivity.class, longClick("4")).setup().get());
        assertEquals("new.mp4 mid.mp4 old.mp4", names(list));

        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The FileProvider authority, then a "media" root, then Movies and the app-label folder,
        // with the space percent-encoded.
        assertEquals("content://screen.capture.video.screenrecorder.files/media/Movies/Screen%20Recorder/new.mp4", view.getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("video/*", view.getType());
    }

    @Test
    public void longClickSettingsShowsEveryPreferenceWithTheServiceDefaultsAndSavesChanges() {
        // Long-click action "5" opens the settings screen.
        ListView list = list(Robolectric.buildActivity(GalleryActivity.class, longClick("5")).setup().get());
        // showing the screen stores the defaults of its preferences: they must be the ones the service and
        // AppSettings fall back on (resolution has none: the service picks one that fits the screen)
        assertEquals("{audio_enabled=true, example_list_bit_rate=1000000, example_list_count_down=3, "
                + "example_list_frame_rate=30, example_list_long_click=5, hide_controls=false, interactive_mode=false, "
                + "notifications_green=false, notifications_screen_off=true, orientation_mode=Auto, recording_type=2, "
                + "show_touches=false}", new TreeMap<>(prefs.getAll()).toString());

        // the user switches the encoder and picks 60 FPS
        shadowOf(list).performItemClick(position(list, "notifications_green"));
        // The checkbox flips and saves on a single click, with no dialog.
        assertTrue(prefs.getBoolean("notifications_green", false));
        shadowOf(list).performItemClick(position(list, "example_list_frame_rate"));
        choose(3);
        assertEquals("60", prefs.getString("example_list_frame_rate", null));
        // and a resolution, which AppSettings reads
        shadowOf(list).performItemClick(position(list, "resolution"));
        // isResolutionSaved turns true only here, since showing the screen stored no resolution
        // default.
        choose(0);
        assertTrue(AppSettings.getInstance().isResolutionSaved());
        assertEquals("2960x1440", AppSettings.getInstance().getResolution());
    }

    @Test
    public void imageGalleryListsOnlyScreenshotsAndOpensThemInTheEditor() throws Exception {
        // This video must stay out of the image gallery, which lists only the image folder.
        file(StorageUtils.getVideoFolder(app), "v.mp4", 1_000_000);
        File shot = file(StorageUtils.getImageFolder(app), "shot.jpg", 1_000_000);
        // The Imagegallery extra switches the gallery to screenshots.
        Intent i = new Intent(app, GalleryActivity.class).putExtra("Imagegallery", true);
        ListView list = list(Robolectric.buildActivity(GalleryActivity.class, i).setup().get());
        assertEquals("shot.jpg", names(list));
        shadowOf(list).performItemClick(0);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the file's absolute path in ImageExtra.
        assertEquals(shot.getAbsolutePath(), edit.getStringExtra("ImageExtra"));
    }

    @Test
    public void galleryMenuReachesTheScreenshotsAndTheSettings() throws Exception {
        file(StorageUtils.getImageFolder(app), "shot.jpg", 1_000_000);
        Activity gallery = Robolectric.buildActivity(GalleryActivity.class, longClick("4")).setup().get();
        // Idling after each menu click lets the list swap finish before it is read.
        shadowOf(gallery).clickMenuItem(R.id.menu_images);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("shot.jpg", names(list(gallery)));
        shadowOf(gallery).clickMenuItem(R.id.menu_settings);
        shadowOf(Looper.getMainLooper()).idle();
        // position throws if "resolution" is missing, so this call alone asserts the settings
        // screen is shown.
        position(list(gallery), "resolution");
    }

    @Test
    public void emptyFolderShowsAnEmptyListAndItsMessage() throws Exception {
        // Only a screenshot exists, and a gallery started with no extras lists videos, so the list
        // is empty and the empty view shows the no-videos text.
        file(StorageUtils.getImageFolder(app), "shot.jpg", 1_000_000);
        Activity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals(0, list(a).getCount());
        TextView empty = (TextView) list(a).getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(a.getString(R.string.gallery_no_videos), empty.getText().toString());
    }

    @Test
    public void videopPlayOpensAVideoInTheViewerAndAnImageInTheEditor() throws Exception {
        // notification 3's intent
        File video = file(StorageUtils.getVideoFolder(app), "v.mp4", 1_000_000);
        // VideopPlay carries a file path, which the gallery opens in the viewer as soon as it is
        // created.
        Intent i = new Intent(app, GalleryActivity.class).putExtra("VideopPlay", video.getPath());
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class, i).setup();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("v.mp4", view.getData().getLastPathSegment());

        // notification 2's intent (single top) reaches the open gallery: the screenshot goes to the editor
        File shot = file(StorageUtils.getImageFolder(app), "shot.jpg", 1_000_000);
        // pause, newIntent, resume mimics a single-top launch reaching the running gallery; with
        // Imagegallery set, the path goes to the editor and the list switches to screenshots.
        gallery.pause().newIntent(new Intent(app, GalleryActivity.class).putExtra("Imagegallery", true).putExtra("VideopPlay", shot.getPath())).resume();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(shot.getPath(), edit.getStringExtra("ImageExtra"));
        assertEquals("shot.jpg", names(list(gallery.get()))); // now the screenshot list
    }
}
