package screen.capture.video.screenrecorder.float_camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import screen.capture.video.screenrecorder.R;
import unnamed.CameraPreviewView;

public class StickerCameraView2 extends CameraPreviewView {

    private final View controls;
    private final TextView expandButton;
    private final View switchButton;
    private OnScaleListener listener;
    private boolean expanded;
    private int savedWidth, savedHeight;

    public StickerCameraView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.sticker_camera_view, this);
        controls = findViewById(R.id.camera_controls);
        expandButton = findViewById(R.id.camera_expand);
        switchButton = findViewById(R.id.camera_switch);
        expandButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup.LayoutParams lp = getLayoutParams();
                if (expanded) {
                    lp.width = savedWidth;
                    lp.height = savedHeight;
                    setLayoutParams(lp);
                    listener.onRestore();
                    expandButton.setText(R.string.camera_expand);
                } else {
                    savedWidth = getWidth();
                    savedHeight = getHeight();
                    listener.onSaveSize(savedHeight, savedWidth);
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    setLayoutParams(lp);
                    listener.onExpand();
                    expandButton.setText(R.string.camera_restore);
                }
                expanded = !expanded;
            }
        });
        switchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSwitchCamera();
            }
        });
        findViewById(R.id.camera_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClose();
            }
        });
    }

    public View getMainView() {
        return findViewById(R.id.camera_texture);
    }

    public boolean isControlItemsHidden() {
        return controls.getVisibility() != View.VISIBLE;
    }

    public void setControlItemsHidden(boolean hidden) {
        controls.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public void enableCameraSwitch() {
        switchButton.setVisibility(View.VISIBLE);
    }

    public void setOnScaleView(OnScaleListener listener) {
        this.listener = listener;
    }
}
