/*
 * A FrameLayout holding one ImageView that fills it. Callers set the picture through getImageView
 * and can make the image pulse with startHighlight until stopHighlight clears the animation.
 */
package unnamed;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MenuButton extends FrameLayout {
    private final ImageView imageView;

    public MenuButton(Context context) {
        super(context);
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void startHighlight() {
        // Scales from 1 to 1.2 about the view's own centre (pivots at 0.5). With REVERSE and
        // INFINITE it grows for 500 ms, shrinks for 500 ms and repeats until cleared.
        Animation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(500);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        imageView.startAnimation(pulse);
    }

    public void stopHighlight() {
        imageView.clearAnimation();
    }
}
