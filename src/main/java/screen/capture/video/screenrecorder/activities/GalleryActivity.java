package screen.capture.video.screenrecorder.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import screen.capture.video.screenrecorder.FloatingService;
import screen.capture.video.screenrecorder.R;
import screen.capture.video.screenrecorder.imgedit.ImageEditActivity;
import unnamed.StorageUtils;

public class GalleryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show(getIntent(), savedInstanceState == null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show(intent, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        setIntent(new Intent(this, GalleryActivity.class).putExtra("Imagegallery", item.getItemId() == R.id.menu_images)
                .putExtra("Settings", item.getItemId() == R.id.menu_settings));
        show(getIntent(), false);
        return true;
    }

    private void show(Intent intent, boolean openFile) {
        if (FloatingService.mediaProjection == null) { // a running screen recording keeps its notification
            sendBroadcast(new Intent("RunningSerovericeCheck").putExtra("showGallery", true)); // notification 0 comes back
        }
        boolean images = intent.getBooleanExtra("Imagegallery", false);
        Fragment screen;
        if (intent.getBooleanExtra("Settings", false)) {
            setTitle(R.string.settings_title);
            screen = new SettingsFragment();
        } else {
            setTitle(images ? R.string.gallery_images : R.string.gallery_videos);
            screen = new FilesFragment();
            Bundle args = new Bundle();
            args.putBoolean("Imagegallery", images);
            screen.setArguments(args);
        }
        getFragmentManager().beginTransaction().replace(android.R.id.content, screen).commit();

        String path = intent.getStringExtra("VideopPlay");
        if (openFile && path != null) {
            open(this, new File(path), images);
        }
    }

    static void open(Activity activity, File file, boolean image) {
        Intent intent;
        if (image) {
            intent = new Intent(activity, ImageEditActivity.class);
            intent.putExtra("ImageExtra", file.getAbsolutePath());
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file), "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivity(intent);
    }

    public static class FilesFragment extends ListFragment {
        private File[] files;

        @Override
        public void onResume() {
            super.onResume();
            boolean images = getArguments().getBoolean("Imagegallery");
            files = new File(images ? StorageUtils.getImageFolder(getActivity())
                    : StorageUtils.getVideoFolder(getActivity())).listFiles();
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            String[] names = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                names[i] = files[i].getName();
            }
            setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
            setEmptyText(getString(images ? R.string.gallery_no_images : R.string.gallery_no_videos));
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            open(getActivity(), files[position], getArguments().getBoolean("Imagegallery"));
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
