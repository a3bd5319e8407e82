/*
 * Drives the image editor under Robolectric from start to finish. Each test writes a four-coloured
 * PNG into a temporary folder and starts ImageEditActivity on it. It then opens an edit option
 * with a real click, feeds touch drags, presses Done and decodes the JPEG that appears in the same
 * folder. The helpers share the current activity and the set of output names already checked, so
 * every Done must leave exactly one new IMG_EDIT_ file. Colours are compared with a tolerance at
 * fractions of the image, and crop drags are placed by recomputing how the picture is fitted into
 * the crop view. Two tests call CropEditFragment and ColorSeekBar directly instead of going
 * through the screen.
 */
package screen.capture.video.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import screen.capture.video.screenrecorder.imgedit.ImageEditActivity;
import screen.capture.video.screenrecorder.imgedit.colorseekbar.ColorSeekBar;
import screen.capture.video.screenrecorder.imgedit.crop.CropImageView;
import unnamed.CropEditFragment;

/**
 * Flip, rotate and draw save a snapshot of a view (drawing cache), and a turned crop needs real bitmap transforms:
 * those tests need NATIVE graphics. The rest run in LEGACY graphics, which needs no native runtime.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImageEditTest {
    /**
     * Short names for the quadrant colours, so calls to start and assertQuadrants read as a two by
     * two grid in the order top left, top right, bottom left, bottom right.
     */
    private static final int R_ = Color.RED, G_ = Color.GREEN, B_ = Color.BLUE, Y_ = Color.YELLOW, W_ = Color.WHITE;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by the last start call; open, done and the tests all look up views in it, so start must
     * run before any of them.
     */
    private ImageEditActivity activity;
    /**
     * Names of output files already returned by done; edited skips them, so a second Done in the
     * same test finds only the file it wrote.
     */
    private final Set<String> seen = new HashSet<>();

    /**
     * The default picture is 100 x 50, the size that fit and the crop tests' drag coordinates
     * assume.
     */
    private ImageEditActivity start(int tl, int tr, int bl, int br) throws Exception {
        return start(100, 50, tl, tr, bl, br);
    }

    /** A w x h PNG with the four quadrants in the given colours (top left, top right, bottom left, bottom right). */
    private ImageEditActivity start(int w, int h, int tl, int tr, int bl, int br) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Splits at w / 2 and h / 2: for 100 x 50, pixel (49, 24) is top left and (50, 25) is
        // bottom right; with odd sizes the extra column or row falls into the right or bottom
        // halves.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.setPixel(x, y, y < h / 2 ? (x < w / 2 ? tl : tr) : (x < w / 2 ? bl : br));
        // PNG keeps the test colours exact, and edited later searches this same folder for the
        // editor's output.
        File file = new File(folder.getRoot(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picture reaches the editor as a file path in the "ImageExtra" extra; setup brings
        // the activity to the resumed, visible state before any view is touched.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageEditActivity.class).putExtra("ImageExtra", file.getPath());
        activity = Robolectric.buildActivity(ImageEditActivity.class, intent).setup().get();
        return activity;
    }

    /**
     * Polls up to 500 rounds, each sleeping 10 ms of real time for background threads and
     * advancing the paused main looper by 20 ms for posted work; this caps the wait at about five
     * seconds of real time and ten of looper time.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checks once more after the loop, so a condition first met on the last round passes and a
        // timeout fails here with a plain assertion.
        assertTrue(done.call());
    }

    /** Opens an edit option as a user does and waits until its image is in: the crop frame answers a finger, or
     *  (with the frame hidden; NATIVE graphics) the picture is drawn. */
    private View open(int button, final int imageView) throws Exception {
        // The click only posts the screen change; idling the main looper runs it, so the view
        // looked up next exists.
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final View view = activity.findViewById(imageView);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Probes the view's centre: a down event that the view consumes means the crop
                // frame already reacts to touch, and an opaque centre pixel in the drawing cache
                // means the picture has been drawn.
                float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
                long t = SystemClock.uptimeMillis();
                boolean answered = view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                // The matching up event ends the probe gesture, so no press is left open when the
                // test starts its own drags.
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
                view.buildDrawingCache();
                // Only full alpha counts as drawn; an empty view leaves the centre of its snapshot
                // transparent.
                boolean drawn = Color.alpha(view.getDrawingCache().getPixel((int) x, (int) y)) == 255;
                // Throwing the cache away makes the next round take a fresh snapshot instead of
                // reusing the last one.
                view.destroyDrawingCache();
                return answered || drawn;
            }
        });
        return view;
    }

    /** Clicks Done, lets the delayed save or the crop thread finish, and reads the new JPEG. */
    private Bitmap done() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_done);
        // Advances the looper 700 ms first, so a save posted with a delay has run before polling
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Requires both the new file and the progress bar being gone, so the file decoded
                // below and the bitmap shown in the editor come from a finished save.
                return edited() != null && activity.findViewById(R.id.progress_edit).getVisibility() == View.GONE;
            }
        });
        File file = edited();
        // Marking the name as seen lets a later done in the same test pick up only the next save.
        seen.add(file.getName());
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The picture on screen must match the saved file in size, which shows the editor switched
        // its display to the edited image.
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_edit)).getDrawable()).getBitmap();
        assertEquals(saved.getWidth(), shown.getWidth());
        assertEquals(saved.getHeight(), shown.getHeight());
        return saved;
    }

    private File edited() {
        File[] files = folder.getRoot().listFiles((dir, name) -> name.startsWith("IMG_EDIT_") && !seen.contains(name));
        // Exactly one new file is required: none or several give null, which keeps done polling
        // and lets aSaveWithNothingToDoIsSkipped check that no file was written.
        return files.length == 1 ? files[0] : null;
    }

    /**
     * Sends a press, a move to the midpoint, a move to the end and a release, 10 ms apart on the
     * event clock; with equal start and end points it acts as a tap, which is how the colour bar
     * is set.
     */
    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** Checks the colour at fractions of the image's width and height (JPEG is near, not exact). */
    private static void assertColor(int expected, Bitmap image, float fx, float fy) {
        // Fractions pick pixels in proportion, and the cast truncates: 0.25, 0.25 on a 100 x 50
        // image reads pixel (25, 12).
        int c = image.getPixel((int) (image.getWidth() * fx), (int) (image.getHeight() * fy));
        String msg = Integer.toHexString(c) + " at " + fx + "," + fy + " should be " + Integer.toHexString(expected);
        // Each of red, green and blue may be off by less than 50 to absorb JPEG artefacts; alpha
        // is not compared.
        assertTrue(msg, Math.abs(Color.red(c) - Color.red(expected)) < 50
                && Math.abs(Color.green(c) - Color.green(expected)) < 50
                && Math.abs(Color.blue(c) - Color.blue(expected)) < 50);
    }

    /**
     * Samples the centre of each quadrant, well away from the borders where JPEG blends
     * neighbouring colours.
     */
    private static void assertQuadrants(Bitmap image, int tl, int tr, int bl, int br) {
        assertColor(tl, image, 0.25f, 0.25f);
        assertColor(tr, image, 0.75f, 0.25f);
        assertColor(bl, image, 0.25f, 0.75f);
        assertColor(br, image, 0.75f, 0.75f);
    }

    /** Where the 100x50 image (turned when portrait) lies in the crop view: {left, top, scale}. */
    private static float[] fit(View view, boolean portrait) {
        // A picture turned by 90 degrees is 50 wide and 100 high, so portrait swaps the sides.
        float w = portrait ? 50 : 100, h = portrait ? 100 : 50;
        // Fit-centre scaling: the smaller ratio keeps the whole picture inside the view. For
        // example, a 400 x 300 view gives min(4, 6) = 4 and places the 400 x 200 picture at left
        // 0, top 50.
        float s = Math.min(view.getWidth() / w, view.getHeight() / h);
        // A picture point (px, py) then lies at view point (left + px * scale, top + py * scale),
        // which is how the tests below express their drags.
        return new float[]{(view.getWidth() - w * s) / 2, (view.getHeight() - h * s) / 2, s};
    }

    @Test
    public void cropSavesJustTheMovedAndResizedFrame() throws Exception {
        start(R_, G_, B_, Y_);
        View crop = open(R.id.btn_edit_crop, R.id.img_crop);
        float[] f = fit(crop, false);
        float l = f[0], t = f[1], s = f[2];
        drag(crop, l, t + 25 * s, l + 50 * s, t + 25 * s);             // left edge to the middle
        drag(crop, l + 75 * s, t + 50 * s, l + 75 * s, t + 25 * s);    // bottom edge up to the middle
        drag(crop, l + 75 * s, t + 12 * s, l + 50 * s, t + 12 * s);    // move the frame a quarter left
        // In picture coordinates the frame first loses its left half (x 0 moves to x 50), then its
        // bottom half (y 50 moves to 25), leaving the green quarter at x 50 to 100. Grabbing
        // inside it at (75, 12) and moving 25 left shifts it to x 25 to 75, so the save is 50 x 25
        // with red on the left and green on the right.
        Bitmap saved = done();
        // One pixel of slack allows for rounding when view coordinates are turned back into
        // picture pixels.
        assertEquals(50, saved.getWidth(), 1);
        assertEquals(25, saved.getHeight(), 1);
        assertColor(R_, saved, 0.25f, 0.5f);
        assertColor(G_, saved, 0.75f, 0.5f);
        // After Done the crop screen is gone: the option buttons show again and no fragment is
        // left on the back stack.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_edit_options).getVisibility());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void flipHorizontallyThenVerticallySavesTrimmedFlippedImages() throws Exception {
        // A horizontal flip swaps left and right, turning R G / B Y into G R / Y B; the vertical
        // flip below then applies to that saved result and swaps top and bottom, giving Y B / G R.
        start(R_, G_, B_, Y_);
        open(R.id.btn_edit_flip, R.id.img_crop);
        activity.findViewById(R.id.txt_flip_horizontal).performClick();
        Bitmap saved = done();
        assertEquals(2f, saved.getWidth() / (float) saved.getHeight(), 0.05f);   // no transparent margins left
        assertQuadrants(saved, G_, R_, Y_, B_);
        // A pixel right at the top left corner must already be green, so the saved picture begins
        // at the image's own edge.
        assertColor(G_, saved, 0.01f, 0.02f);
        // The second round edits the picture saved by the first, as the expected colours only fit
        // a flip of the already flipped image.
        open(R.id.btn_edit_flip, R.id.img_crop);
        activity.findViewById(R.id.txt_flip_vertical).performClick();
        assertQuadrants(done(), Y_, B_, G_, R_);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotateRightThenLeftSavesTurnedImages() throws Exception {
        // Turning R G / B Y (100 x 50) a quarter to the right makes the old left column the top
        // row and the old right column the bottom row: 50 x 100 with B R / Y G.
        start(R_, G_, B_, Y_);
        open(R.id.btn_edit_rotate, R.id.img_crop);
        activity.findViewById(R.id.txt_rotate_right).performClick();
        Bitmap saved = done();
        // A width to height ratio of 0.5 means the saved picture is portrait, 50 x 100.
        assertEquals(0.5f, saved.getWidth() / (float) saved.getHeight(), 0.05f);
        assertQuadrants(saved, B_, R_, Y_, G_);
        open(R.id.btn_edit_rotate, R.id.img_crop);
        // Two left turns are a half turn of the saved B R / Y G, which swaps both axes and gives G
        // Y / R B.
        activity.findViewById(R.id.txt_rotate_left).performClick();
        activity.findViewById(R.id.txt_rotate_left).performClick();
        assertQuadrants(done(), G_, Y_, R_, B_);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawSavesPenStrokeInBarColourAndPickerSizeWithErasedPart() throws Exception {
        // A plain white picture makes any stroke show, and erased areas show white again.
        start(W_, W_, W_, W_);
        open(R.id.btn_edit_draw, R.id.img_draw);
        View bar = activity.findViewById(R.id.color_seek_bar);
        // The colour button brings up the bar; idling the looper lets posted work run before the
        // bar's size is read.
        activity.findViewById(R.id.btn_color).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        float inset = 12 * bar.getResources().getDisplayMetrics().density;   // the bar's thumb radius
        float redX = inset + (bar.getWidth() - 2 * inset) * 0.2f;             // position 20 of 100: red
        // A tap at 20 % of the track between the thumb insets; colorBarPositionsPickBlendedColours
        // shows that position as pure red.
        drag(bar, redX, bar.getHeight() / 2f, redX, bar.getHeight() / 2f);
        assertEquals(Color.RED, ((ColorSeekBar) bar).getColor());
        activity.findViewById(R.id.btn_pencil).performClick();
        // Child 2 of the picker is clicked as its plus button; the resulting size is checked only
        // through the stroke width in the saved image.
        ViewGroup pencil = activity.findViewById(R.id.num_picker_pencil);
        for (int i = 0; i < 5; i++)
            pencil.getChildAt(2).performClick();                            // plus: 5 -> 10
        View canvas = activity.findViewById(R.id.draw_view);
        // A stroke along the middle row y 25 from x 5 to 95; the checks below read these same
        // coordinates in the 100 x 50 output, so they rely on the draw view lining up with the
        // picture's pixels.
        drag(canvas, 5, 25, 95, 25);
        activity.findViewById(R.id.btn_eraser).performClick();
        // The eraser covers x 5 to 30, so x 15 must show the picture again while x 70 keeps the
        // red stroke.
        drag(canvas, 5, 25, 30, 25);
        Bitmap saved = done();
        // Drawing keeps the picture's own size: the output is exactly 100 x 50, not the view's
        // size.
        assertEquals(100, saved.getWidth());
        assertEquals(50, saved.getHeight());
        assertColor(R_, saved, 0.7f, 0.5f);
        assertColor(R_, saved, 0.7f, 0.44f);    // 3 px off the middle line: inside a size 10 stroke
        assertColor(W_, saved, 0.7f, 0.32f);    // 9 px off: outside it
        assertColor(W_, saved, 0.15f, 0.5f);    // erased: the picture shows through
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawOnAScreenTallPictureSavesTheStrokeWhereItWasDrawn() throws Exception {
        // The picture is as large as the display, so the editor must map view coordinates onto
        // picture pixels; a stroke drawn at 70 % of the view height is expected at 70 % of the
        // saved height.
        DisplayMetrics m = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        start(m.widthPixels, m.heightPixels, W_, W_, W_, W_);
        open(R.id.btn_edit_draw, R.id.img_draw);
        // The pencil size picker shows as soon as the draw screen opens, without pressing the
        // pencil button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.num_picker_pencil).getVisibility());
        View canvas = activity.findViewById(R.id.draw_view);
        float w = canvas.getWidth(), h = canvas.getHeight();
        drag(canvas, w * 0.2f, h * 0.7f, w * 0.8f, h * 0.7f);
        // No colour was picked, so the stroke is expected in black; x 0.75 lies inside the stroke,
        // which runs from 0.2 to 0.8 of the width.
        assertColor(Color.BLACK, done(), 0.75f, 0.7f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cropFrameMapsToTheTurnedAndFlippedBitmapAtFullSize() throws Exception {
        start(R_, G_, B_, Y_);
        CropImageView crop = (CropImageView) open(R.id.btn_edit_crop, R.id.img_crop);
        // Flip first, then turn right: the turn applies to the picture as shown (flipped), not to the file.
        crop.flipImageHorizontally();
        crop.rotateImage(90);
        // The turned picture is 50 x 100, so the frame is placed with the portrait fit.
        float[] f = fit(crop, true);
        float l = f[0], t = f[1], s = f[2];
        drag(crop, l + 25 * s, t + 100 * s, l + 25 * s, t + 50 * s);   // bottom edge up to the middle
        // The horizontal flip gives G R / Y B, and turning that right gives the 50 x 100 picture Y
        // G / B R. Moving the bottom edge from y 100 to 50 keeps the top 50 x 50 square, with
        // yellow on the left and green on the right.
        Bitmap saved = done();
        // The crop is taken from the full-size turned and flipped bitmap, so a frame of 50 x 50
        // picture pixels yields a 50 x 50 file, give or take one pixel of rounding.
        assertEquals(50, saved.getWidth(), 1);
        assertEquals(50, saved.getHeight(), 1);
        assertColor(Y_, saved, 0.25f, 0.5f);    // the top half as shown: yellow left, green right
        assertColor(G_, saved, 0.75f, 0.5f);
    }

    // a save that cannot be written (the picture's folder is gone) ends the progress with a message
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSaveThatCannotBeWrittenEndsTheProgressWithAMessage() throws Exception {
        // Each pair holds an option button and the view that open waits for, so the same failure
        // is tried in the draw editor and the crop editor.
        for (int[] editor : new int[][]{{R.id.btn_edit_draw, R.id.img_draw}, {R.id.btn_edit_crop, R.id.img_crop}}) {
            // Recreates the folder the previous round deleted; on the first round it already
            // exists and mkdir just returns false.
            folder.getRoot().mkdir();
            start(W_, W_, W_, W_);
            open(editor[0], editor[1]);
            // The picture goes first because a folder must be empty to be deleted; the assert
            // confirms both deletions happened before Done is pressed.
            assertTrue(new File(folder.getRoot(), "shot.png").delete() && folder.getRoot().delete());
            // Clearing earlier toasts means the check below sees only the message from this save.
            ShadowToast.reset();
            shadowOf(activity).clickMenuItem(R.id.action_done);
            // Even though the save fails, the progress indicator must be hidden again.
            waitUntil(() -> activity.findViewById(R.id.progress_edit).getVisibility() == View.GONE);
            assertEquals(activity.getString(R.string.no_permission_allow_save_img), ShadowToast.getTextOfLatestToast());
        }
    }

    // a save with nothing to do is skipped: the draw screen left before it runs, a picture that did not load
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSaveWithNothingToDoIsSkipped() throws Exception {
        start(W_, W_, W_, W_);
        open(R.id.btn_edit_draw, R.id.img_draw);
        // Done is pressed and the draw screen is popped at once; the 700 ms idle then lets a
        // delayed save run with its screen already gone.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        activity.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Truncating the source to zero bytes leaves a picture that cannot be decoded before the
        // flip screen opens.
        new FileOutputStream(new File(folder.getRoot(), "shot.png")).close();    // no longer decodes
        activity.findViewById(R.id.btn_edit_flip).performClick();
        // A short idle is used instead of open, because the picture never loads and open's wait
        // would never be met.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(activity).clickMenuItem(R.id.action_done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Neither save may leave an output file, and the progress indicator ends hidden.
        assertNull(edited());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_edit).getVisibility());
    }

    @Test
    public void trimTransparentBordersKeepsTheBoxOfVisiblePixels() throws Exception {
        // The method is private, so it is reached through reflection; invoke hands back its result
        // as an Object.
        Method trim = CropEditFragment.class.getDeclaredMethod("trimTransparentBorders", Bitmap.class);
        trim.setAccessible(true);
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // A fully transparent bitmap has no visible pixel, and the method returns null for it.
        assertNull(trim.invoke(new CropEditFragment(), b));
        b.setPixel(2, 3, Color.RED);
        b.setPixel(5, 7, 0x80000000);    // half transparent counts as visible
        // Visible pixels at (2, 3) and (5, 7) span x 2 to 5 and y 3 to 7, a 4 x 5 box; red moves
        // to (0, 0) and the half transparent pixel to (3, 4).
        Bitmap trimmed = (Bitmap) trim.invoke(new CropEditFragment(), b);
        assertEquals(4, trimmed.getWidth());
        assertEquals(5, trimmed.getHeight());
        assertEquals(Color.RED, trimmed.getPixel(0, 0));
        assertEquals(0x80000000, trimmed.getPixel(3, 4));
    }

    @Test
    public void colorBarPositionsPickBlendedColours() throws Exception {
        // Built without attributes; layout gives it a 224 x 36 size without a parent.
        ColorSeekBar bar = new ColorSeekBar(RuntimeEnvironment.getApplication(), null);
        bar.layout(0, 0, 224, 36);    // a 200 px bar between two 12 px thumb insets
        final int[] last = new int[2];
        bar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            public void onColorChange(int colorBarPosition, int alphaBarPosition, int color) {
                last[0] = colorBarPosition;
                last[1] = color;
            }
        });
        // Each case is touch x, expected position and expected colour. The position is (x - 12) /
        // 200 * 100, so x 52 gives 20, x 112 gives 50 and x 212 gives 100. Touches before the
        // track or past it, at x 0 or x 400, are held to 0 or 100. The colours run from black
        // through red and a yellow green to white.
        int[][] cases = {{0, 0, Color.BLACK}, {52, 20, Color.RED}, {112, 50, Color.rgb(128, 255, 0)},
                {212, 100, Color.WHITE}, {400, 100, Color.WHITE}};
        for (int[] c : cases) {
            // y 18 is the bar's vertical middle.
            drag(bar, c[0], 18, c[0], 18);
            assertEquals(c[1], last[0]);
            assertEquals(c[2], last[1]);
            // The colour reported to the listener and the one getColor returns must agree.
            assertEquals(c[2], bar.getColor());
        }
        // Black lies on the bar; 0xFF123456 does not, and setColor still keeps it exactly as
        // given.
        bar.setColor(Color.BLACK);
        assertEquals(Color.BLACK, bar.getColor());
        bar.setColor(0xFF123456);    // not on the bar: kept as the colour
        assertEquals(0xFF123456, bar.getColor());
    }
}
