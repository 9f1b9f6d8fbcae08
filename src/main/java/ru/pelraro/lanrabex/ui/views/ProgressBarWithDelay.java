/*
 * A ProgressBar that starts hidden and carries a delayPending flag, which NotifyImageView sets
 * while its delayed runnable is pending and clears when the download completes.
 */
package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Прогресс бар, который показывает, если не был отменено после указанного времени
 *
 */
public class ProgressBarWithDelay extends ProgressBar {
	public boolean delayPending = false;

	public ProgressBarWithDelay(Context context) {
		super(context);
		hide();
	}

	public ProgressBarWithDelay(Context context, AttributeSet attrs) {
		super(context, attrs);
		hide();
	}

	public ProgressBarWithDelay(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		hide();
	}

	/**
	 * Every constructor calls this, so the bar is GONE until something shows it.
	 */
	public final void hide() {
		setVisibility(View.GONE);
	}
}
