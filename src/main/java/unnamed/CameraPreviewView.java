/*
 * A FrameLayout with no behaviour beyond its constructor; it only declares OnScaleListener, the
 * callbacks for saving a size, expanding, restoring, closing and switching camera.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraPreviewView extends FrameLayout {

    public interface OnScaleListener {
        /**
         * Takes height before width.
         */
        void onSaveSize(int height, int width);

        void onExpand();

        void onRestore();

        void onClose();

        void onSwitchCamera();
    }

    public CameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
