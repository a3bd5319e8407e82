package screen.capture.video.screenrecorder.imgedit.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shows a bitmap fitted in the view, turned by multiples of 90 degrees and flipped, with a crop frame that the
 * finger moves (inside) or resizes (near an edge or corner). Loading and saving run off the main thread.
 */
public class CropImageView extends View {

    public enum RequestSizeOptions { NONE }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    private Bitmap bitmap;
    private int degrees;
    private boolean flipH, flipV;
    private boolean showCropOverlay = true;
    private final Matrix imageMatrix = new Matrix();
    private final RectF imageBounds = new RectF();
    private final RectF crop = new RectF();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchRadius;
    private boolean moving, dragLeft, dragTop, dragRight, dragBottom;
    private float lastX, lastY;
    private OnSetImageUriCompleteListener uriListener;
    private OnCropImageCompleteListener cropListener;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        dimPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        uriListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropListener = listener;
    }

    public void setShowCropOverlay(boolean show) {
        showCropOverlay = show;
        invalidate();
    }

    public void setImageUriAsync(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap decoded = BitmapFactory.decodeFile(uri.getPath());
                final Exception error = decoded == null ? new IOException("Cannot decode " + uri) : null;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (decoded != null) {
                            bitmap = decoded;
                            degrees = 0;
                            flipH = flipV = false;
                            layoutImage();
                        }
                        if (uriListener != null)
                            uriListener.onSetImageUriComplete(CropImageView.this, uri, error);
                    }
                });
            }
        }).start();
    }

    /** Positive degrees turn the picture as shown clockwise, whatever flips were made before. */
    public void rotateImage(int degrees) {
        // A single flip mirrors the screen, so the stored rotation (applied before the flips) turns the other way.
        this.degrees = ((this.degrees + (flipH != flipV ? -degrees : degrees)) % 360 + 360) % 360;
        layoutImage();
    }

    public void flipImageHorizontally() {
        flipH = !flipH;
        updateMatrix();
    }

    public void flipImageVertically() {
        flipV = !flipV;
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /** Fits the image anew and puts the crop frame around all of it. */
    private void layoutImage() {
        updateMatrix();
        crop.set(imageBounds);
    }

    private void updateMatrix() {
        if (bitmap == null)
            return;
        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
        boolean turned = degrees % 180 != 0;
        float scale = Math.min(getWidth() / (float) (turned ? bh : bw), getHeight() / (float) (turned ? bw : bh));
        imageMatrix.setTranslate(-bw / 2f, -bh / 2f);
        imageMatrix.postRotate(degrees);
        imageMatrix.postScale(flipH ? -scale : scale, flipV ? -scale : scale);
        imageMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        imageBounds.set(0, 0, bw, bh);
        imageMatrix.mapRect(imageBounds);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null)
            return;
        canvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);
        if (!showCropOverlay)
            return;
        canvas.drawRect(imageBounds.left, imageBounds.top, imageBounds.right, crop.top, dimPaint);
        canvas.drawRect(imageBounds.left, crop.bottom, imageBounds.right, imageBounds.bottom, dimPaint);
        canvas.drawRect(imageBounds.left, crop.top, crop.left, crop.bottom, dimPaint);
        canvas.drawRect(crop.right, crop.top, imageBounds.right, crop.bottom, dimPaint);
        canvas.drawRect(crop, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!showCropOverlay || bitmap == null)
            return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean alongX = y > crop.top - touchRadius && y < crop.bottom + touchRadius;
                boolean alongY = x > crop.left - touchRadius && x < crop.right + touchRadius;
                dragLeft = alongX && Math.abs(x - crop.left) < touchRadius;
                dragRight = alongX && !dragLeft && Math.abs(x - crop.right) < touchRadius;
                dragTop = alongY && Math.abs(y - crop.top) < touchRadius;
                dragBottom = alongY && !dragTop && Math.abs(y - crop.bottom) < touchRadius;
                moving = !(dragLeft || dragRight || dragTop || dragBottom) && crop.contains(x, y);
                lastX = x;
                lastY = y;
                return moving || dragLeft || dragRight || dragTop || dragBottom;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX, dy = y - lastY;
                float min = touchRadius;
                if (moving) {
                    crop.offset(clamp(dx, imageBounds.left - crop.left, imageBounds.right - crop.right),
                            clamp(dy, imageBounds.top - crop.top, imageBounds.bottom - crop.bottom));
                }
                if (dragLeft)
                    crop.left = clamp(crop.left + dx, imageBounds.left, crop.right - min);
                if (dragRight)
                    crop.right = clamp(crop.right + dx, crop.left + min, imageBounds.right);
                if (dragTop)
                    crop.top = clamp(crop.top + dy, imageBounds.top, crop.bottom - min);
                if (dragBottom)
                    crop.bottom = clamp(crop.bottom + dy, crop.top + min, imageBounds.bottom);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            default:
                moving = dragLeft = dragRight = dragTop = dragBottom = false;
                return true;
        }
    }

    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Cuts the part of the bitmap under the crop frame, turned and flipped as shown, writes it to the file of
     * saveUri and reports it on the main thread (the output is full size: the editor asks for no other).
     */
    public void saveCroppedImageAsync(final Uri saveUri, final Bitmap.CompressFormat format, final int quality,
                                      final int reqWidth, final int reqHeight, final RequestSizeOptions options) {
        final Bitmap source = bitmap;
        Matrix inverse = new Matrix();
        imageMatrix.invert(inverse);
        final RectF area = new RectF(crop);
        inverse.mapRect(area);
        final Matrix turn = new Matrix();
        turn.postRotate(degrees);
        turn.postScale(flipH ? -1 : 1, flipV ? -1 : 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int left = Math.max(0, Math.round(area.left)), top = Math.max(0, Math.round(area.top));
                    int right = Math.min(source.getWidth(), Math.round(area.right));
                    int bottom = Math.min(source.getHeight(), Math.round(area.bottom));
                    Bitmap result = Bitmap.createBitmap(source, left, top, right - left, bottom - top, turn, true);
                    OutputStream out = new FileOutputStream(saveUri.getPath());
                    result.compress(format, quality, out);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final CropResult cropResult = new CropResult(saveUri);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (cropListener != null)
                            cropListener.onCropImageComplete(CropImageView.this, cropResult);
                    }
                });
            }
        }).start();
    }
}
