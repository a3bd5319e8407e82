/*
 * Lets the user draw over an image and saves the rendered drawLayout as a JPEG when done is
 * tapped. Pencil, eraser and color buttons each toggle their own panel, highlight themselves and
 * put the DrawingView in pen or eraser mode, and opening one panel closes the others. Pen color
 * follows the ColorSeekBar, and sizes follow the two number pickers. On save the panels are
 * hidden, and 600 ms later the layout's drawing cache is written to the path ImageEditActivity
 * returns, which then receives the new path.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;

import screen.capture.video.screenrecorder.R;
import screen.capture.video.screenrecorder.imgedit.ImageEditActivity;
import screen.capture.video.screenrecorder.imgedit.colorseekbar.ColorSeekBar;
import screen.capture.video.screenrecorder.imgedit.fabric.DrawingView;
import screen.capture.video.screenrecorder.imgedit.fabric.numberpicker.NumberPicker;

public class DrawFragment extends Fragment {

    private DrawingView drawingView;
    private ImageView drawImage;
    /**
     * Their values are the stroke sizes passed to setPenSize and setEraserSize.
     */
    private NumberPicker pencilPicker, eraserPicker;
    private Button pencilButton;

    /**
     * The view whose rendering is captured and saved.
     */
    private FrameLayout drawLayout;

    /**
     * Loaded into drawImage and passed to getEditedImagePath; it stays null without arguments.
     */
    private String imagePath;

    private ColorSeekBar colorSeekBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            imagePath = getArguments().getString("ImageExtra");
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_sub_img_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done)
            saveDrawing();
        // The super result is returned, so the done item is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_draw, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        drawingView = view.findViewById(R.id.draw_view);
        drawImage = view.findViewById(R.id.img_draw);

        drawLayout = view.findViewById(R.id.lay_draw);

        pencilPicker = view.findViewById(R.id.num_picker_pencil);
        eraserPicker = view.findViewById(R.id.num_picker_eraser);
        // This initial color is replaced later by the deferred black at the end of this method.
        drawingView.setPenColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        pencilButton = view.findViewById(R.id.btn_pencil);
        colorSeekBar = view.findViewById(R.id.color_seek_bar);


        // The listener ignores its parameters and rereads the bar's current color.
        colorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChange(int colorBarPosition, int alphaBarPosition, int color) {
                drawingView.setPenColor(colorSeekBar.getColor());
            }
        });

        final Button colorButton = view.findViewById(R.id.btn_color);
        final Button eraserButton = view.findViewById(R.id.btn_eraser);


        pencilButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Pen mode and the bar's color are applied on every tap, including the tap that
                // closes the panel.
                drawingView.usePen();
                drawingView.setPenColor(colorSeekBar.getColor());
                // The panel toggles: a hidden picker opens and takes the highlight from the other
                // buttons, and a visible one closes and drops its highlight.
                if (pencilPicker.getVisibility() == View.GONE) {
                    pencilButton.setBackgroundResource(R.drawable.round_blue_back);
                    colorButton.setBackgroundColor(Color.TRANSPARENT);
                    eraserButton.setBackgroundColor(Color.TRANSPARENT);

                    pencilPicker.setVisibility(View.VISIBLE);
                    eraserPicker.setVisibility(View.GONE);

                    colorSeekBar.setVisibility(View.GONE);
                } else {
                    pencilButton.setBackgroundColor(Color.TRANSPARENT);
                    pencilPicker.setVisibility(View.GONE);

                }
            }
        });

        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Eraser mode is set even on the tap that closes the panel, so closing it leaves
                // the eraser active.
                drawingView.useEraser();
                if (eraserPicker.getVisibility() == View.GONE) {
                    eraserButton.setBackgroundResource(R.drawable.round_blue_back);
                    colorButton.setBackgroundColor(Color.TRANSPARENT);
                    pencilButton.setBackgroundColor(Color.TRANSPARENT);

                    eraserPicker.setVisibility(View.VISIBLE);
                    pencilPicker.setVisibility(View.GONE);

                    colorSeekBar.setVisibility(View.GONE);

                } else {
                    eraserButton.setBackgroundColor(Color.TRANSPARENT);
                    eraserPicker.setVisibility(View.GONE);

                }
            }
        });

        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing a color always returns to pen mode.
                drawingView.usePen();
                if (colorSeekBar.getVisibility() == View.GONE) {
                    colorButton.setBackgroundResource(R.drawable.round_blue_back);
                    eraserButton.setBackgroundColor(Color.TRANSPARENT);
                    pencilButton.setBackgroundColor(Color.TRANSPARENT);

                    eraserPicker.setVisibility(View.GONE);
                    pencilPicker.setVisibility(View.GONE);

                    colorSeekBar.setVisibility(View.VISIBLE);

                    drawingView.setPenColor(colorSeekBar.getColor());

                } else {
                    colorButton.setBackgroundColor(Color.TRANSPARENT);
                    colorSeekBar.setVisibility(View.GONE);

                }
            }
        });


        pencilPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                drawingView.setPenSize(newVal);

            }
        });
        eraserPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                drawingView.setEraserSize(newVal);

            }
        });

        // Defaults are pen 5 and eraser 35. The view sizes are also set directly so they match the
        // pickers' values.
        drawingView.usePen();
        pencilPicker.setValue(5);
        eraserPicker.setValue(35);
        drawingView.setEraserSize(35.0F);
        drawingView.setPenSize(5.0F);


        // Deferred to a later turn of the main thread's queue, after which the bar is set to black
        // and the pen takes that color.
        colorSeekBar.post(new Runnable() {
            @Override
            public void run() {
                colorSeekBar.setColor(Color.BLACK);
                drawingView.setPenColor(colorSeekBar.getColor());
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Puts the source image into drawImage.
        ImageLoader.with(this).load(imagePath).into(drawImage);
        ((ImageEditActivity) getActivity()).setToolbarTitle(getString(R.string.draw));

        // Simulates a tap so pen mode is on and, if the pencil picker starts hidden, its panel
        // opens highlighted.
        pencilButton.callOnClick();

        // The timer emits 0 once after 50 ms; trackTick builds a bundle with a random item_id and
        // content_type "Draw".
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
                bundle.putString("content_type", "Draw");

            }
        });
    }

    /**
     * The tool panels are hidden first, then the capture waits 600 ms on the main thread. If the fragment is no
     * longer added by then, the save is skipped.
     */
    public void saveDrawing() {
        pencilPicker.setVisibility(View.GONE);
        eraserPicker.setVisibility(View.GONE);
        colorSeekBar.setVisibility(View.GONE);

        ((ImageEditActivity) getActivity()).showProgress();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded())
                    return;
                // The cache is the layout as currently drawn.
                drawLayout.buildDrawingCache();

                // The copy keeps the pixels usable after destroyDrawingCache releases the cache.
                Bitmap bitmap = Bitmap.createBitmap(drawLayout.getDrawingCache());
                drawLayout.destroyDrawingCache();

                try {
                    String editedImagePath = ((ImageEditActivity) getActivity()).getEditedImagePath(imagePath);
                    FileOutputStream out = new FileOutputStream(editedImagePath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    ((ImageEditActivity) getActivity()).updateImage(editedImagePath);
                    ((ImageEditActivity) getActivity()).hideProgress();

                    // The stack is popped only when it holds more than one entry, so with exactly
                    // one entry the fragment stays.
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1)
                        getActivity().getSupportFragmentManager().popBackStack();
                } catch (IOException e) {
                    e.printStackTrace();
                    ((ImageEditActivity) getActivity()).hideProgress();
                    Toast.makeText(getActivity(), R.string.no_permission_allow_save_img, Toast.LENGTH_LONG).show();
                }
            }
        }, 600);
    }
}
