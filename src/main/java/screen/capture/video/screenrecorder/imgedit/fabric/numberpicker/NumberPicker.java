/*
 * Builds a horizontal row of minus button, value text and plus button in code, keeping the current
 * number in a field mirrored into the text. Button clicks go through change, which clamps to
 * MIN..MAX and calls the listener only when the clamped value differs from the old one; setValue
 * writes directly without clamping or notifying.
 */
package screen.capture.video.screenrecorder.imgedit.fabric.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Minus button, value, plus button; the value stays within 1..100. */
public class NumberPicker extends LinearLayout {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    /**
     * Used only by change; setValue stores any int, so an out-of-range value can be shown until a
     * button is pressed. Example: setValue(150), then minus asks for 149, which clamps to 100.
     */
    private static final int MIN = 1, MAX = 100;

    private final TextView valueText;
    private int value = MIN;
    private OnValueChangeListener listener;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        Button minus = new Button(context);
        minus.setText("-");
        valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER);
        // A minimum of three ems keeps the text width steady from 1 up to 100.
        valueText.setMinEms(3);
        Button plus = new Button(context);
        plus.setText("+");
        addView(minus);
        addView(valueText);
        addView(plus);
        minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                change(value - 1);
            }
        });
        plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                change(value + 1);
            }
        });
        // Puts the starting value 1 into the text, since the TextView begins empty.
        setValue(value);
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public int getValue() {
        return value;
    }

    /** Shows the value without telling the listener, as the platform picker does. */
    public void setValue(int value) {
        this.value = value;
        valueText.setText(String.valueOf(value));
    }

    private void change(int newValue) {
        int old = value;
        // Example: at 100, plus asks for 101, which clamps back to 100; old equals value, so the
        // listener is not called.
        setValue(Math.max(MIN, Math.min(MAX, newValue)));
        if (listener != null && old != value)
            listener.onValueChange(this, old, value);
    }
}
