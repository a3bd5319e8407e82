// Stand-in for an image loading library: decodes the file with BitmapFactory (sampled to the view) and shows it.
package unnamed;

import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

public class ImageLoader {
    private String path;

    public static ImageLoader with(Fragment fragment) {
        return new ImageLoader();
    }

    public ImageLoader load(String path) {
        this.path = path;
        return this;
    }

    public void into(ImageView view) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (view.getWidth() > 0 && view.getHeight() > 0
                && options.outWidth / (options.inSampleSize * 2) >= view.getWidth()
                && options.outHeight / (options.inSampleSize * 2) >= view.getHeight()) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        view.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }
}
