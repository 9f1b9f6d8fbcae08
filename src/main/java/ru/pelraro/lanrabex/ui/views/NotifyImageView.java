/*
 * A FrameLayout that holds a delayed progress bar under an ImageView and shows an image downloaded
 * from a URL. setImageUrl hides the image, posts a progress-bar runnable to run after 3 s, and
 * starts the download. When the download completes, the result is applied only if that URL is
 * still the latest one requested, so an older download that finishes late cannot replace a newer
 * one.
 */
package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import lanrabex.image.ReadyListener;
import lanrabex.listeners.WeakNotifyImageDownloadListener;
import lanrabex.progress.ProgressBarShowRunnable;
import lanrabex.session.ExceptionReporter;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;

/**
 * view for load image and show to user (banner)
 *
 */
public class NotifyImageView extends FrameLayout {
	/**
	 * Latest URL requested; the download callback compares against it.
	 */
	@Nullable
	public String imageUrl = null;
	/**
	 * Created in initViews with this view's own attributes and style.
	 */
	public ImageView imageView;
	@NonNull
	public ProgressBarWithDelay progressBar;

	public NotifyImageView(@NonNull Context context) {
		super(context);
		// Every constructor builds the child views through initViews.
		initViews(context, null, null);
	}

	public NotifyImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs, null);
	}

	public NotifyImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context, attrs, defStyleAttr);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public NotifyImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes, String sss, ImageView imageView) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews(context, attrs, defStyleAttr);
	}

	public void setImageUrl(@NonNull final String url, @Nullable final String messageId) {
		Logger.logVerboseFormat("NotifyImageView", "Request %s for %s", url, messageId);
		imageUrl = url;

		imageView.setVisibility(GONE);
		// Set before the delayed runnable is posted; both download outcomes clear it and hide the
		// bar.
		progressBar.delayPending = true;
		progressBar.postDelayed(new ProgressBarShowRunnable(progressBar), 3000L);

		final Context context = getContext();
		NotificationFactory.get(context).getNotifyDownloadManager().downloadImage(url, new WeakNotifyImageDownloadListener(new ReadyListener() {
			@Override
			public void onReady(@Nullable Bitmap bitmap) {
				// Example: setImageUrl(A) and then setImageUrl(B); when A's download finishes,
				// imageUrl is B, so A's result is only logged.
				if (TextUtils.equals(url, imageUrl)) {
					// A failed download is reported silently; the image view becomes visible again
					// with whatever bitmap it held before.
					if (bitmap == null) {
						ExceptionReporter.reportSilentFormat("NotifyImageView", new RuntimeException(), "Error download image %s", url);
						imageView.setVisibility(VISIBLE);
						progressBar.delayPending = false;
						progressBar.setVisibility(GONE);
					} else {
						imageView.setImageBitmap(bitmap);
						imageView.setVisibility(VISIBLE);
						progressBar.delayPending = false;
						progressBar.setVisibility(GONE);
					}
				} else {
					Logger.logVerboseFormat("NotifyImageView",
							"Change image url from %s to %s while downloading",
							url,
							imageUrl);
				}
			}
		}), messageId);
	}

	public final void initViews(@NonNull Context context, @Nullable AttributeSet attrs, @Nullable Integer defStyle) {
		// Inflated with this view as parent but not attached, so its layout params fit a
		// FrameLayout, then added first so the image draws above it.
		progressBar = (ProgressBarWithDelay) LayoutInflater.from(context).inflate(R.layout.view_progressbar_with_delay, this, false);
		addView(progressBar);

		// A null style becomes 0; the view's XML attributes are passed on to the ImageView.
		imageView = new ImageView(context, attrs, (defStyle == null) ? 0 : defStyle);
		imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(imageView);
	}
}
