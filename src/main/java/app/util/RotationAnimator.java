/*
 * Starts and stops an endless linear spin of a view and keeps each view's animator in a static
 * map, so a later call for the same view can find and cancel it.
 */
package app.util;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Endless rotation of a view, one per view.
 */
public final class RotationAnimator {
    private static final long DEFAULT_DURATION = 1000;
    /**
     * Keys are held weakly, so an entry goes away once nothing else holds its view.
     */
    private static final Map<View, ObjectAnimator> animators = new WeakHashMap<>();

    private RotationAnimator() {
    }

    public static void startRotation(View view) {
        startRotationWithDuration(view, DEFAULT_DURATION);
    }

    public static void startRotationWithDuration(View view, long duration) {
        // Cancelling any earlier animator first keeps one per view; two would otherwise both drive
        // the rotation.
        stopRotation(view);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 360f);
        animator.setDuration(duration);
        // One turn from 0 to 360 degrees per duration, repeated forever at a constant rate; with
        // 1000 ms that is one turn a second.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animators.put(view, animator);
        animator.start();
    }

    public static void stopRotation(View view) {
        ObjectAnimator animator = animators.remove(view);
        if (animator != null) {
            animator.cancel();
            // Resets the angle, because cancel leaves the view at whatever angle it had reached.
            view.setRotation(0f);
        }
    }

    /**
     * True from startRotation until stopRotation. (Robolectric caps an INFINITE repeat at one, so
     * there the animation itself ends sooner.)
     */
    public static boolean isRotating(View view) {
        return animators.containsKey(view);
    }
}
