/*
 * Public mutable fields with defaults, read directly by whoever performs the crop; nothing here
 * checks their ranges.
 */
package unnamed;

import android.graphics.Bitmap;

import screen.capture.video.screenrecorder.imgedit.crop.CropImageView;

/** How CropEditFragment turns and saves: a 90 degree step, full-size JPEG output. */
public class CropOptions {
    public int rotationDegrees = 90;
    public Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;
    /**
     * Quality on the 0 to 100 scale that Bitmap.compress takes.
     */
    public int outputQuality = 90;
    public int outputWidth = 0;
    public int outputHeight = 0;
    public CropImageView.RequestSizeOptions outputSizeOptions = CropImageView.RequestSizeOptions.NONE;
}
