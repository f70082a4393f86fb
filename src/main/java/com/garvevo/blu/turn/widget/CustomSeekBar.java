/*
 * Wraps an inflated seek bar with a floating value label and maps a user range onto it.
 * setRangeValue sets the bar's maximum to max - min and enables the widget. After that,
 * getProgress and setProgress translate between range values and bar positions, mirrored when
 * inverse is set. Touches go to the inner SeekBar first; for a gesture that started on it, the
 * label then follows the finger and shows the current value. The listener hears the value only
 * when the user lets go of the bar or when setDefaultProgress runs.
 */
package com.garvevo.blu.turn.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import core.base.common.AppContext;
import core.base.common.util.Log2;

import core.base.app.main.util.DensityUtil;

import com.garvevo.blu.turn.R;

public class CustomSeekBar extends FrameLayout {

    public interface OnProgressListener {
        void onProgressSelected(int progress);
    }

    /**
     * When true, the bar's left end is maxValue and its right end is minValue, and getProgress and
     * setProgress apply the mirror.
     */
    public boolean inverse;
    /**
     * Inclusive bounds set by setRangeValue; setProgress ignores any value outside them.
     */
    public int minValue;
    public int maxValue;

    public TextView progressText;
    public String progressFormat = "%d";
    public SeekBar seekBar;
    public OnProgressListener seekListener;
    /**
     * Set on each ACTION_DOWN to whether the press landed on the seek bar. Later move, up and
     * cancel events update the label only while it is true.
     */
    public boolean tracking = false;

    public CustomSeekBar(Context context) {
        super(context);
        initView();
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public final boolean isInsideSeekBar(int x, int y) {
        final Rect rect = new Rect(seekBar.getLeft(), seekBar.getTop(), seekBar.getRight(), seekBar.getBottom());
        return rect.contains(x, y);
    }

    public final void initView() {
        // The widget stays disabled until setRangeValue enables it.
        setEnabled(false);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.custom_seekbar, null);
        FrameLayout.LayoutParams viewLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(view, viewLayout);

        seekBar = view.findViewById(R.id.seekbar);
        TextView tvMin = view.findViewById(R.id.tvMin);
        TextView tvMax = view.findViewById(R.id.tvMax);
        progressText = view.findViewById(R.id.tvProgress);
        seekBar.setEnabled(isEnabled());
    }

    /**
     * Returns the bar to a 0..100 scale at its middle, disabled and with an empty label. minValue,
     * maxValue and inverse keep their old values until setRangeValue or setInverse changes them.
     */
    public void reset() {
        seekBar.setMax(100);
        seekBar.setProgress(50);
        seekBar.setEnabled(false);
        setEnabled(false);
        progressText.setText("");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The child seek bar handles the event first, so the label code below reads the progress
        // it has just applied. The result of the normal dispatch is returned unchanged.
        boolean res = super.dispatchTouchEvent(ev);
        if (isEnabled()) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    tracking = false;
                    if (isInsideSeekBar((int) ev.getX(), (int) ev.getY())) {
                        tracking = true;
                    }
                    if (tracking) {
                        // The finger's x is taken as a fraction of this whole view's width, not of
                        // the seek bar alone; for example, x = 150 in a 600 px view gives 0.25.
                        updateThumb(ev.getX() * 1.0f / getWidth());
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (tracking) {
                        updateThumb(ev.getX() * 1.0f / getWidth());
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (tracking) {
                        updateThumb(ev.getX() * 1.0f / getWidth());
                    }
                    break;
            }
        }

        return res;
    }

    // Moves the progress label along with the thumb, kept inside the view bounds
    public final void updateThumb(float percent) {
        Log2.log("================" + getProgress());
        int x = (int) (getWidth() * percent);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) progressText.getLayoutParams();
        // The label's left edge is the finger position less 10dp. It is held no further left than
        // the seek bar's x and no further right than width - label width - 4dp; for example, width
        // 600, label 60 and 4dp = 8 px cap it at 532.
        layoutParams.leftMargin = (int) Math.min(Math.max(x - DensityUtil.dp2px(getContext(), 10.0F) , seekBar.getX() + DensityUtil.dp2px(getContext(), 0.0F)), getWidth() - progressText.getWidth() - DensityUtil.dp2px(getContext(), 4.0F));
        progressText.setLayoutParams(layoutParams);
        progressText.setText(String.format(progressFormat, getProgress()));
        // Buzzes when the value reaches the middle of the range. With min -10 and max 10 the bar
        // maximum is 20 and the middle is -10 + 10 = 0; with a span such as 0..5, integer division
        // gives 2.
        if (getProgress() == minValue + seekBar.getMax() / 2) {
            vibrate();
        }
    }

    /**
     * The pattern {0, 50} means no delay and then 50 ms of vibration, and repeat index -1 plays it
     * once.
     */
    public final void vibrate() {
        Vibrator vibrator = (Vibrator) AppContext.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(new long[]{0, 50}, -1);
    }

    /**
     * Example with min -10, max 10 (bar maximum 20) and bar progress 5: plain mode gives -10 + 5 =
     * -5, and inverse gives -10 + 20 - 5 = 5.
     */
    public int getProgress() {
        if (inverse) {
            return minValue + seekBar.getMax() - seekBar.getProgress();
        }
        return minValue + seekBar.getProgress();
    }

    /**
     * Moves to the range midpoint as a value, which also triggers the midpoint vibration through
     * setProgress. It then reports that value through the same listener used on release.
     */
    public void setDefaultProgress() {
        setProgress(minValue + seekBar.getMax() / 2);
        if (seekListener != null) {
            seekListener.onProgressSelected(getProgress());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // initView calls setEnabled before seekBar is assigned, so this null check is needed.
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    public void setOnSeekBarChangeListener(OnProgressListener listener) {
        // A null listener is ignored, so a listener that has been set cannot be cleared here.
        if (listener == null) return;
        this.seekListener = listener;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only the end of a drag is reported; intermediate progress changes are not passed on.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekListener != null) {
                    seekListener.onProgressSelected(getProgress());
                }
            }
        });
    }

    public void setProgress(int value) {
        // Out-of-range values are dropped silently, so setRangeValue has to come first; until then
        // both bounds are 0.
        if (value < minValue || value > maxValue) return;
        if (inverse) {
            // Inverse example with min -10, bar maximum 20 and value 3: the bar is set to 20 - 13
            // = 7, and getProgress gives back -10 + 20 - 7 = 3.
            seekBar.setProgress(seekBar.getMax() - (value - minValue));
        } else {
            seekBar.setProgress(value - minValue);
        }
        progressText.setText(String.format(progressFormat, getProgress()));
        // Here the label is placed by the bar's own fraction, whereas touches place it by the
        // finger's position.
        updateThumb(seekBar.getProgress() * 1.0f / seekBar.getMax());
    }

    public void setProgressFormat(String format) {
        this.progressFormat = format;
    }

    public void setRangeValue(int min, int max) {
        this.minValue = min;
        this.maxValue = max;
        // The bar always starts at 0, so its maximum is the span; for example, min 20 and max 80
        // give 60 steps.
        seekBar.setMax(max - min);
        setEnabled(true);
    }
}
