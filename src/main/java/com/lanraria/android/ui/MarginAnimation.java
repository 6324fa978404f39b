/*
 * Animates a view's margins by interpolating each of the four sides linearly between a start and
 * an end value. The view's MarginLayoutParams are captured at construction and changed in place on
 * every animation frame, and a layout request on the parent makes each new margin take effect.
 */
package com.lanraria.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MarginAnimation extends Animation {
	
	private ViewGroup.MarginLayoutParams layoutParams;
	private View view;
	int fromLeft, fromTop, fromRight, fromBottom,
			toLeft, toTop, toRight, toBottom;
	
	public MarginAnimation(View view,
			int fromLeft, int fromTop, int fromRight, int fromBottom,
			int toLeft, int toTop, int toRight, int toBottom) {
		this.view = view;
		// The view must already carry MarginLayoutParams, or this cast throws ClassCastException.
		this.layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		
		this.fromLeft = fromLeft;
		this.fromTop = fromTop;
		this.fromRight = fromRight;
		this.fromBottom = fromBottom;
		
		this.toLeft = toLeft;
		this.toTop = toTop;
		this.toRight = toRight;
		this.toBottom = toBottom;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		
		// The int cast truncates toward zero: from 0 to 100 at interpolatedTime 0.255 gives 25
		// (not 26), and from 100 to 0 gives 100 + (int)(-25.5) = 75.
		int left = fromLeft + (int)((toLeft - fromLeft) * interpolatedTime);
		int top = fromTop + (int)((toTop - fromTop) * interpolatedTime);
		int right = fromRight + (int)((toRight - fromRight) * interpolatedTime);
		int bottom = fromBottom + (int)((toBottom - fromBottom) * interpolatedTime);
		
		layoutParams.setMargins(left, top, right, bottom);
		
		// Changing the params object alone does not trigger a relayout, so the parent is asked to
		// lay out again.
		view.getParent().requestLayout();
	}
	
}
