/*
 * A FrameLayout that caps its own height at a fraction of its parent's height, read from the
 * maxHeightPercent attribute. While attached, it listens for layout changes of its parent and
 * shrinks its layout height whenever it is taller than the cap.
 */
package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.R;

public class FrameLayoutWithSizeLimit extends FrameLayout implements View.OnLayoutChangeListener {
	public final float maxHeightPercent;

	public FrameLayoutWithSizeLimit(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.FrameLayoutWithSizeLimit, 0, 0);
		// The fraction of the parent's height; it is -1 when the attribute is absent.
		maxHeightPercent = a.getFloat(R.styleable.FrameLayoutWithSizeLimit_maxHeightPercent, -1);
		a.recycle();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The listener goes on the parent because the cap depends on the parent's height; it is
		// removed on detach.
		if (getParent() instanceof View) {
			((View) getParent()).addOnLayoutChangeListener(this);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (getParent() instanceof View) {
			((View) getParent()).removeOnLayoutChangeListener(this);
		}
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		int measureHeight = getHeight();
		// The cap is truncated to int. For a parent of 1000 px and 0.5, the cap is 500: a 700 px
		// view is set to 500, while a 400 px one is left as it is. This code never raises the
		// height again.
		int heightLimit = (int) (v.getHeight() * maxHeightPercent);
		// Without the maxHeightPercent attribute (-1) there is no limit.
		if (maxHeightPercent >= 0 && heightLimit < measureHeight) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = heightLimit;
			setLayoutParams(lp);
		}
	}
}
