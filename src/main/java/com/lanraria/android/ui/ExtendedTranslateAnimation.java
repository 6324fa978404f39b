/*
 * Translation animation that also tweens the target's bottom margin from the start Y delta to the
 * end Y delta, so views laid out around the target follow it. The target is disabled while the
 * animation runs. On the last frame the final margin is set, the view is optionally hidden, and
 * then it is re-enabled.
 */
package com.lanraria.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class ExtendedTranslateAnimation extends TranslateAnimation {
    private int endMargin;
    private boolean hideOnEnd;
    private ViewGroup.MarginLayoutParams layoutParams;
    private int startMargin;
    private View target;

    public ExtendedTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, int durationMillis, View target, boolean hideOnEnd) {
        super(fromXDelta, toXDelta, fromYDelta, toYDelta);
        this.hideOnEnd = false;
        setDuration((long) durationMillis);
        this.target = target;
        this.target.setEnabled(false);
        this.hideOnEnd = hideOnEnd;
        // The target must already have MarginLayoutParams, or this cast throws ClassCastException.
        // These params are edited in place on every frame.
        this.layoutParams = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        // Y deltas are truncated to whole pixels for use as margins, so 12.7 becomes 12.
        this.startMargin = (int) fromYDelta;
        this.endMargin = (int) toYDelta;
    }

    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Worked case: with start 0 and end 100, an interpolated time of 0.25 gives a margin of
        // 25. Each frame asks the parent for a new layout so the new margin takes effect.
        if (interpolatedTime < 1.0f) {
            // Moves the bottom margin along with the vertical translation
            int nextMargin = this.startMargin + ((int) (((float) (this.endMargin - this.startMargin)) * interpolatedTime));
            this.layoutParams.setMargins(this.layoutParams.leftMargin, this.layoutParams.topMargin, this.layoutParams.rightMargin, nextMargin);
            this.target.getParent().requestLayout();
            return;
        }
        this.layoutParams.setMargins(this.layoutParams.leftMargin, this.layoutParams.topMargin, this.layoutParams.rightMargin, this.endMargin);
        this.target.getParent().requestLayout();
        if (this.hideOnEnd) {
            // Gone, so the view no longer takes up space.
            this.target.setVisibility(View.GONE);
        }
        // The target is re-enabled only on this final frame.
        this.target.setEnabled(true);
    }
}
