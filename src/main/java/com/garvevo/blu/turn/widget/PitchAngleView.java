/*
 * A square dial where dragging a handle image sideways sets a tilt angle, with drags limited to
 * -30..30 degrees. The handle moves along a circular arc, and the table image rotates by the
 * negative of the angle about its bottom centre. On the first layout with a non-zero width, the
 * view shrinks itself on narrow screens and records the handle's centred margin and the arc
 * radius, which the touch math and handle placement rely on. Each change to a multiple of 5
 * degrees vibrates, and the listener receives the angle when a touch ends.
 */
package com.garvevo.blu.turn.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import core.base.app.main.util.DensityUtil;
import core.base.common.AppContext;
import core.base.common.util.Log2;

import com.garvevo.blu.turn.R;

public class PitchAngleView extends FrameLayout {

    public interface OnAngleChangeListener {
        void onAngleChanged(int angle);
    }

    public ImageView tableImage;
    public ImageView seekbarImage;
    public View touchView;
    /**
     * Current angle in degrees. updateAngle writes it only after moving the handle and starting
     * the rotation from the old value.
     */
    public int angle;
    public OnAngleChangeListener angleListener;
    /**
     * Arc radius in pixels, 230dp, and 0 until the first layout.
     */
    public int radius;
    /**
     * Left margin that centres the handle, which is its margin at angle 0; it is 0 until the first
     * layout.
     */
    public int centerX;
    /**
     * Makes the one-time layout setup run once, even though the global layout listener stays
     * registered.
     */
    public boolean initialized = false;

    public PitchAngleView(Context context) {
        super(context);
        initView();
    }

    public PitchAngleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PitchAngleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    // Screens narrower than 375dp get the view scaled down to fit
    private float getScaleRatio() {
        Context context = getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        Point screenSize = DensityUtil.getScreenSize(getContext());
        int w = screenSize.x;

        boolean isSmallSize = w / density < 375;
        if (isSmallSize) {
            // Example at density 2 on a 360dp (720 px) screen: the available width is 720 - 80 =
            // 640 px, and 640 / 670 px gives about 0.955.
            int availableWidth = DensityUtil.getScreenSize(context).x - DensityUtil.dp2px(context, 20) * 2;
            return 1.0f * availableWidth / DensityUtil.dp2px(context, 335.0F);
        }
        return 1.0f;
    }

    public final void initView() {
        // The setEnabled override checks seekbarImage for null because this call runs before it is
        // assigned. Touches are ignored until a caller enables the view.
        setEnabled(false);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_pitch_angle, null);
        FrameLayout.LayoutParams viewLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(view, viewLayout);
        touchView = view.findViewById(R.id.touchView);
        tableImage = view.findViewById(R.id.ivTable);
        seekbarImage = view.findViewById(R.id.ivSeekbar);
        touchView.setOnTouchListener(new OnTouchListener() {
            // Per-gesture state: the handle's left margin and the finger's x when the press began,
            // and whether the press began on the handle.
            public RelativeLayout.LayoutParams startParams;
            public int startX;
            public int startMargin;
            public boolean pressed = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isEnabled()) return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pressed = false;
                        // A press counts only when it falls within the handle image's left, right,
                        // top and bottom, edges included.
                        if (event.getX() >= seekbarImage.getLeft()
                                && event.getX() <= seekbarImage.getRight()
                                && event.getY() >= seekbarImage.getTop()
                                && event.getY() <= seekbarImage.getBottom()) {
                            pressed = true;
                            startX = (int) event.getX();
                            startParams = (RelativeLayout.LayoutParams) seekbarImage.getLayoutParams();
                            startMargin = startParams.leftMargin;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Fires on every up or cancel while the view is enabled, with the angle as
                        // it stands, even when the press did not start on the handle.
                        if (angleListener != null) {
                            angleListener.onAngleChanged(angle);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int x = (int) event.getX();
                        // Horizontal offset from the center along an arc of the given radius gives the angle;
                        // an offset past the radius counts as the arc's end.
                        double value = Math.rint(Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, (startMargin + (x - startX) - centerX) * 1.0 / radius)))));
                        // Example with radius 460 px (230dp at density 2) and a press starting at
                        // angle 0: dragging 230 px right gives 230 / 460 = 0.5, so asin gives 30
                        // degrees. Dragging 300 px gives about 0.652, which is 40.7 degrees,
                        // rounded to 41 and then clamped to 30.
                        int newAngle = Math.min(Math.max((int) value, -30), 30);
                        updateAngle(newAngle);
                        break;

                }
                // The event is reported as handled only for gestures that began on the handle.
                return pressed;
            }
        });

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (initialized) return;
                // A width of 0 means layout has not finished, so setup waits for a later pass.
                if (getWidth() <= 0) return;
                initialized = true;

                scaleDown();

                RelativeLayout.LayoutParams imageLayout = (RelativeLayout.LayoutParams) seekbarImage.getLayoutParams();
                // Without the centring rule, leftMargin alone positions the handle, which
                // updateSeekbarPosition relies on.
                imageLayout.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                // Half of the width left over beside the handle, so a margin of centerX centres
                // it; for example, width 600 and handle 80 give 260.
                centerX = (getWidth() - seekbarImage.getWidth()) / 2;
                imageLayout.leftMargin = centerX;
                radius = DensityUtil.dp2px(getContext(), 230.0F);

            }
        });
    }

    public void reset() {
        setEnabled(false);
        // Moves the handle and table back to 0. If the angle is already 0, this does nothing and
        // does not vibrate.
        updateAngle(0);
    }

    public final void scaleDown() {
        float viewScaleRatio = getScaleRatio();
        Log2.log("scaleSmallView, viewScaleRatio:" + viewScaleRatio);
        // A ratio of 1 or more leaves the view at full size; a smaller ratio shrinks both axes
        // over 100 ms.
        if (viewScaleRatio < 1.0f) {
            ObjectAnimator scaleAnimationX = ObjectAnimator.ofFloat(this, "scaleX", 1.0f, viewScaleRatio);
            ObjectAnimator scaleAnimationY = ObjectAnimator.ofFloat(this, "scaleY", 1.0f, viewScaleRatio);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(100);
            animatorSet.playTogether(scaleAnimationX, scaleAnimationY);
            animatorSet.start();
        }
    }

    public int getAngle() {
        return angle;
    }

    public final void updateSeekbarPosition(int angle) {
        RelativeLayout.LayoutParams imageLayout = (RelativeLayout.LayoutParams) seekbarImage.getLayoutParams();
        // The handle follows a circle: it moves r sin(angle) sideways and rises r - sqrt(r² -
        // offsetX²). With r = 460 at 30 degrees, offsetX comes out just under 230 and truncates to
        // 229, and offsetY is 460 - sqrt(211600 - 52441), about 61.
        int offsetX = (int) (radius * Math.sin(Math.toRadians(angle)));
        int offsetY = (int) (radius - Math.sqrt(radius * radius - offsetX * offsetX));
        imageLayout.leftMargin = centerX + offsetX;
        // The extra 30dp is the handle's bottom margin at angle 0.
        imageLayout.bottomMargin = offsetY + DensityUtil.dp2px(getContext(), 30.0F);
        seekbarImage.setLayoutParams(imageLayout);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is forced to the width's spec size, so the view is always square.
        setMeasuredDimension(width, width);
    }

    public final void rotateTable(int newAngle) {
        int startAngle = angle;
        // The pivot sits at the bottom centre so that the table tilts about its base.
        tableImage.setPivotX(tableImage.getWidth() / 2);
        tableImage.setPivotY(tableImage.getHeight());
        // Rotates from the old angle to the new one, both negated, so a positive angle turns the
        // image counter-clockwise. It reads angle before updateAngle overwrites it.
        ObjectAnimator rotationAnimation = ObjectAnimator.ofFloat(tableImage, "rotation", -startAngle, -newAngle);
        rotationAnimation.setDuration(100);
        rotationAnimation.start();
    }

    public final void updateAngle(int newAngle) {
        // Equal angles return early, so the same value never repeats the animation or the
        // vibration.
        if (angle == newAngle) {
            return;
        }
        updateSeekbarPosition(newAngle);
        rotateTable(newAngle);
        angle = newAngle;
        // Java's remainder keeps the sign, so -5, 0 and 25 all vibrate.
        if (angle % 5 == 0) {
            vibrate();
        }
    }

    public final void vibrate() {
        Vibrator vibrator = (Vibrator) AppContext.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {0, 50};
        vibrator.vibrate(pattern, -1);
    }

    public void setAngle(int newAngle) {
        updateAngle(newAngle);
    }

    public void setDefaultAngle() {
        setAngle(0);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // initView calls setEnabled before seekbarImage is assigned, hence the null check.
        if (seekbarImage != null) {
            seekbarImage.setEnabled(enabled);
        }
    }

    public void setOnAngleChangeListener(OnAngleChangeListener listener) {
        this.angleListener = listener;
    }
}
