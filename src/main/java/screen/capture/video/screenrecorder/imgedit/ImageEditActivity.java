package screen.capture.video.screenrecorder.imgedit;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import screen.capture.video.screenrecorder.R;
import unnamed.CropEditFragment;
import unnamed.DrawFragment;

/**
 * Shows the image named by "ImageExtra" with the edit options crop, flip, rotate and draw. Each opens its
 * fragment over the image, on the back stack; a saved edit becomes the image the next edit starts from.
 */
public class ImageEditActivity extends FragmentActivity {

    private String imagePath;
    private ImageView imageView;
    private View editOptions, progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit);
        imageView = findViewById(R.id.img_edit);
        editOptions = findViewById(R.id.lay_edit_options);
        progress = findViewById(R.id.progress_edit);
        setToolbarTitle(getString(R.string.imgedit_title));
        updateImage(getIntent().getStringExtra("ImageExtra"));

        findViewById(R.id.btn_edit_crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor(new CropEditFragment(), "isCrop");
            }
        });
        findViewById(R.id.btn_edit_flip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor(new CropEditFragment(), "isFlip");
            }
        });
        findViewById(R.id.btn_edit_rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor(new CropEditFragment(), "isRotate");
            }
        });
        findViewById(R.id.btn_edit_draw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor(new DrawFragment(), null);
            }
        });
        // Back out of an editor: the options and the title come back.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    restoreEditOptions();
                    setToolbarTitle(getString(R.string.imgedit_title));
                }
            }
        });
    }

    private void openEditor(Fragment fragment, String mode) {
        Bundle args = new Bundle();
        args.putString("ImageExtra", imagePath);
        if (mode != null)
            args.putBoolean(mode, true);
        fragment.setArguments(args);
        setEditOptionsVisible(false);
        getSupportFragmentManager().beginTransaction().add(R.id.edit_container, fragment).addToBackStack(null).commit();
    }

    public void setEditOptionsVisible(boolean visible) {
        editOptions.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void restoreEditOptions() {
        setEditOptionsVisible(true);
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    /** A new JPEG path in the folder of the image (a path or a file:// URI string). */
    public String getEditedImagePath(String path) {
        File original = new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
        return new File(original.getParentFile(), "IMG_EDIT_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    /** Shows the image at path and makes it the one the next edit starts from. */
    public void updateImage(String path) {
        imagePath = path;
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
    }
}
