package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;

import screen.capture.video.screenrecorder.R;
import screen.capture.video.screenrecorder.imgedit.ImageEditActivity;
import screen.capture.video.screenrecorder.imgedit.crop.CropImageView;

public class CropEditFragment extends Fragment implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {

    private CropImageView cropView;

    private Uri imageUri;
    /**
     * Supplies the rotation step and the output format, quality and size used by cropAndSave.
     */
    private CropOptions cropOptions;

    /**
     * Raw argument string, kept for getEditedImagePath in the flip and rotate save path.
     */
    private String imagePath;

    /**
     * Every check reads these flags in the order crop, flip, rotate, so if several are true the
     * first wins; if none is true no tool row changes and done does nothing.
     */
    public boolean cropMode, flipMode, rotateMode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imagePath = getArguments().getString("ImageExtra");
            if (imagePath.contains("file://"))
                imageUri = Uri.parse(imagePath);
            else
                imageUri = Uri.fromFile(new File(imagePath));
            cropMode = getArguments().getBoolean("isCrop");
            flipMode = getArguments().getBoolean("isFlip");
            rotateMode = getArguments().getBoolean("isRotate");
        }
        ((ImageEditActivity) getActivity()).setEditOptionsVisible(false);

        cropOptions = new CropOptions();

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_sub_img_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            // Crop goes through the view's asynchronous cropper, while flip and rotate both save
            // the on-screen render.
            if(cropMode)
                cropAndSave();
            else if(flipMode)
                saveEditedImage();
            else if(rotateMode )
                saveEditedImage();
        }
        // The super result is returned, so the done item is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crop, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cropView = view.findViewById(R.id.img_crop);
        // Loading is asynchronous; onSetImageUriComplete receives the result.
        cropView.setImageUriAsync(imageUri);

        view.findViewById(R.id.txt_rotate_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Left passes the negated step, so with a step of 90 left rotates by -90 and right
                // by 90.
                rotateImage(-cropOptions.rotationDegrees);
            }
        });
        view.findViewById(R.id.txt_rotate_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateImage(cropOptions.rotationDegrees);
            }
        });
        view.findViewById(R.id.txt_flip_horizontal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropView.flipImageHorizontally();
            }
        });
        view.findViewById(R.id.txt_flip_vertical).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropView.flipImageVertically();
            }
        });
        // Crop mode hides both tool rows and shows the overlay; flip and rotate each show only
        // their own row with no overlay.
        if(cropMode) {
            view.findViewById(R.id.lay_flip).setVisibility(View.GONE);
            view.findViewById(R.id.lay_rotate).setVisibility(View.GONE);
            cropView.setShowCropOverlay(true);
        }
        else if(flipMode) {
            view.findViewById(R.id.lay_rotate).setVisibility(View.GONE);
            view.findViewById(R.id.lay_flip).setVisibility(View.VISIBLE);
            cropView.setShowCropOverlay(false);
        }
        else if(rotateMode) {
            view.findViewById(R.id.lay_rotate).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lay_flip).setVisibility(View.GONE);
            cropView.setShowCropOverlay(false);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(cropMode)
            ((ImageEditActivity) getActivity()).setToolbarTitle(getString(R.string.crop));
        else if(flipMode)
            ((ImageEditActivity) getActivity()).setToolbarTitle(getString(R.string.flip));
        else if(rotateMode)
            ((ImageEditActivity) getActivity()).setToolbarTitle(getString(R.string.rotate));

        // The timer emits 0 once after 50 ms. trackTick builds a bundle with a random item_id and
        // a content_type chosen in the same mode order.
        Observable.timer(50L, TimeUnit.MILLISECONDS).subscribe(new TimerObserver() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(Object o) {
                trackTick((Long) o);
            }

            public void trackTick(Long tick) {
                Random random = new Random();
                Bundle bundle = new Bundle();
                bundle.putString("item_id", String.valueOf(random.nextInt()));
                if(cropMode)
                    bundle.putString("content_type", "Crop");
                else if(flipMode)
                    bundle.putString("content_type", "Flip");
                else if(rotateMode)
                    bundle.putString("content_type", "Rotate");

            }
        });
    }

    /**
     * Progress is shown at once, and the capture runs 600 ms later on the thread whose looper
     * backs the new Handler.
     */
    private void saveEditedImage() {
        ((ImageEditActivity) getActivity()).showProgress();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment can be detached during the delay, and getActivity would then be
                // null.
                if(!isAdded())
                    return;
                // The cache holds the view as drawn, flips and rotation included, so the saved
                // file is the on-screen render, not the source pixels.
                cropView.buildDrawingCache();

                // The copy keeps the pixels usable after destroyDrawingCache releases the cache.
                Bitmap bitmap = Bitmap.createBitmap(cropView.getDrawingCache());
                cropView.destroyDrawingCache();
                Bitmap cropBitmap = trimTransparentBorders(bitmap);
                // Progress is hidden and the fragment stays open.
                if (cropBitmap == null) { // nothing shows (the image did not load): nothing to save
                    ((ImageEditActivity) getActivity()).hideProgress();
                    return;
                }

                try {
                    String editedImagePath = ((ImageEditActivity) getActivity()).getEditedImagePath(imagePath);
                    FileOutputStream out = new FileOutputStream(editedImagePath);
                    // JPEG has no alpha channel, which is why transparent margins are cut off
                    // beforehand.
                    cropBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    ((ImageEditActivity) getActivity()).updateImage(editedImagePath);
                    ((ImageEditActivity) getActivity()).hideProgress();

                    // The back stack is popped only when it has an entry; the editor options and
                    // title are restored either way.
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
                        getActivity().getSupportFragmentManager().popBackStack();
                    ((ImageEditActivity) getActivity()).restoreEditOptions();
                    ((ImageEditActivity) getActivity()).setToolbarTitle("Image Editing");
                } catch (IOException e) {
                    e.printStackTrace();
                    ((ImageEditActivity) getActivity()).hideProgress();
                    Toast.makeText(getActivity(), R.string.no_permission_allow_save_img, Toast.LENGTH_LONG).show();
                }
            }
        }, 600);
    }

    /**
     * Scans every pixel and keeps the inclusive bounding box of those with alpha above 0, then
     * cuts it out. For a 4x3 bitmap whose only visible pixels are (1,1) and (2,1), the box is x
     * 1..2 and y 1..1, giving a 2x1 bitmap at (1,1). If no pixel is visible, maxX stays -1 below
     * minX and null is returned. The cost is one getPixel call per pixel.
     */
    Bitmap trimTransparentBorders(Bitmap imageToTrim) {
        int minX = imageToTrim.getWidth();
        int minY = imageToTrim.getHeight();
        int maxX = -1;
        int maxY = -1;

        for (int y = 0; y < imageToTrim.getHeight(); y++) {
            for (int x = 0; x < imageToTrim.getWidth(); x++) {
                // The mask is needed because >> keeps the sign, so an opaque pixel would otherwise
                // give a negative value.
                int alpha = (imageToTrim.getPixel(x, y) >> 24) & 255;
                if (alpha > 0)  // pixel is not 100% transparent
                {
                    if (x < minX)
                        minX = x;
                    if (x > maxX)
                        maxX = x;
                    if (y < minY)
                        minY = y;
                    if (y > maxY)
                        maxY = y;
                }
            }
        }

        if ((maxX < minX) || (maxY < minY))
            return null; // Image is completely transparent

        // The +1 is needed because both bounds are inclusive.
        return Bitmap.createBitmap(imageToTrim, minX, minY, (maxX - minX) + 1, (maxY - minY) + 1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners live only between onStart and onStop, so a crop finishing while the fragment
        // is stopped is not handled here.
        cropView.setOnSetImageUriCompleteListener(this);
        cropView.setOnCropImageCompleteListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        cropView.setOnSetImageUriCompleteListener(null);
        cropView.setOnCropImageCompleteListener(null);
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        // The result counts as saved only if a file exists at the result URI's path.
        if (!new File(result.getUri().getPath()).exists()) { // the crop could not be written
            ((ImageEditActivity) getActivity()).hideProgress();
            Toast.makeText(getActivity(), R.string.no_permission_allow_save_img, Toast.LENGTH_LONG).show();
            return;
        }

        ((ImageEditActivity) getActivity()).updateImage(result.getUri().getPath());
        ((ImageEditActivity) getActivity()).hideProgress();

        // The same finishing steps as the flip and rotate path follow.
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
            getActivity().getSupportFragmentManager().popBackStack();
        ((ImageEditActivity) getActivity()).restoreEditOptions();
        ((ImageEditActivity) getActivity()).setToolbarTitle("Image Editing");

    }

    /**
     * Unlike saveEditedImage, the output path is derived from imageUri's string form, not from
     * imagePath.
     */
    protected void cropAndSave() {
        ((ImageEditActivity) getActivity()).showProgress();
        // The cropped image is written to the edited-image file; the result arrives in onCropImageComplete.
        cropView.saveCroppedImageAsync(Uri.fromFile(new File(((ImageEditActivity) getActivity()).getEditedImagePath(imageUri.toString()))), cropOptions.outputFormat, cropOptions.outputQuality, cropOptions.outputWidth, cropOptions.outputHeight, cropOptions.outputSizeOptions);
    }


    /**
     * Nothing happens when loading finishes, whatever the error argument holds.
     */
    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {

    }


    protected void rotateImage(int degrees) {
        cropView.rotateImage(degrees);
    }
}
