/*
 * Records finger strokes as a list of path-and-paint pairs and replays them all, oldest first,
 * onto an offscreen ARGB bitmap that onDraw copies to the screen. Tool settings (pen or eraser,
 * colour, widths) are read only when a finger goes down, so a change made mid-stroke applies from
 * the next stroke on. onSizeChanged must run before the first draw or touch, because it creates
 * the bitmap and its canvas; each resize makes a fresh bitmap and replays every stroke into it.
 */
package screen.capture.video.screenrecorder.imgedit.fabric;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent layer for finger drawing. Every stroke is a path with its own paint; they are drawn in order on
 * the view's own bitmap, where an eraser stroke clears what is under it so the view below shows through.
 */
public class DrawingView extends View {

    /**
     * Each stroke owns its Paint, so later changes to colour, size or tool never restyle strokes
     * already drawn.
     */
    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    private final List<Stroke> strokes = new ArrayList<>();
    /**
     * Created in onSizeChanged together with layerCanvas; null until the view has been given a
     * size, so redraw and onDraw depend on layout having happened first.
     */
    private Bitmap layer;
    private Canvas layerCanvas;
    private boolean eraser;
    private int penColor;
    private float penSize, eraserSize;
    /**
     * The stroke under the finger; ACTION_MOVE extends it and any other non-down action sets it
     * back to null.
     */
    private Stroke current;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void usePen() {
        eraser = false;
    }

    public void useEraser() {
        eraser = true;
    }

    public void setPenColor(int color) {
        penColor = color;
    }

    public void setPenSize(float size) {
        penSize = size;
    }

    public void setEraserSize(float size) {
        eraserSize = size;
    }

    /** Takes the size its parent gives it exactly, else none, so a wrap_content parent wraps the picture. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // ARGB_8888 keeps an alpha channel, which the CLEAR eraser needs in order to leave
        // transparent pixels behind.
        layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        layerCanvas = new Canvas(layer);
        redraw();
    }

    private void redraw() {
        // Wipes to fully transparent and replays strokes in list order, so an eraser stroke clears
        // only strokes added before it. Every handled touch event replays the whole list, so the
        // cost grows with the number of strokes.
        layer.eraseColor(0);
        for (Stroke stroke : strokes)
            layerCanvas.drawPath(stroke.path, stroke.paint);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(layer, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                if (eraser) {
                    // CLEAR sets the pixels under the stroke to transparent and ignores the paint
                    // colour, which is why no colour is set on this branch.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    paint.setStrokeWidth(eraserSize);
                } else {
                    paint.setColor(penColor);
                    paint.setStrokeWidth(penSize);
                }
                current = new Stroke(paint);
                current.path.moveTo(x, y);
                // A tap alone leaves a dot.
                current.path.lineTo(x + 0.1f, y);
                strokes.add(current);
                break;
            case MotionEvent.ACTION_MOVE:
                current.path.lineTo(x, y);
                break;
            // UP, CANCEL and any other action end the stroke; its last point was already drawn on
            // the previous event, so this path returns without a redraw.
            default:
                current = null;
                return true;
        }
        redraw();
        // Returning true, including for ACTION_DOWN, keeps the rest of the gesture coming to this
        // view.
        return true;
    }
}
