/*
 * Animates a view's layout height from a start value to a target over 700 ms on a decelerating
 * curve, and can hide the view once it arrives.
 */
package com.pribeto.misc;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class AnimateSideNavEvent extends Animation {
    View view;
    int startingHeight;
    int targetHeight;
    boolean disappear;

    /**
     * Grows the view from height 0 and leaves it visible at the end.
     */
    public AnimateSideNavEvent(View view, int targetHeight) {
        this.view = view;
        this.startingHeight = 0;
        this.targetHeight = targetHeight;
        disappear = false;
        setInterpolator(new DecelerateInterpolator());
        setDuration(700);
    }

    /**
     * Collapses the view and hides it when the animation completes.
     */
    public AnimateSideNavEvent(View view, int startingHeight, int endingHeight) {
        this.view = view;
        this.startingHeight = startingHeight;
        this.targetHeight = endingHeight;
        disappear = true;
        setInterpolator(new DecelerateInterpolator());
        setDuration(700);
    }

    public AnimateSideNavEvent(View view, int startingHeight, int endingHeight, boolean disappear) {
        this.view = view;
        this.startingHeight = startingHeight;
        this.targetHeight = endingHeight;
        this.disappear = disappear;
        setInterpolator(new DecelerateInterpolator());
        setDuration(700);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Blends the two heights linearly by the interpolated fraction; from 0 to 300 at a
        // fraction of 0.5 this gives 150, truncated to an int.
        int newHeight = (int) (startingHeight + (targetHeight - startingHeight) * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
        // The view is hidden only on the final frame, where the interpolator yields exactly 1.
        if (disappear && interpolatedTime == 1f) { view.setVisibility(View.GONE); }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
