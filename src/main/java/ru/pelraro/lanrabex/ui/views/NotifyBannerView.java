/*
 * A banner image view that asks the notify manager for a banner by posting BANNER_SHOW with its
 * listener and a message filter. It then renders whatever arrives in onReceive. Rendering loads
 * the first icon's URL through setImageUrl and binds a click that posts ICON_ACTION with the
 * notification and landing ids. A null message hides the view; a render error hides it and posts
 * RENDER_FAILED.
 */
package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.cache.MessageFilter;
import lanrabex.cache.NotifyGcmListener;
import lanrabex.listeners.WeakContentReceiver;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.notify.core.api.InternalFactory;

/**
 *  view for show banner
 *
 */
public class NotifyBannerView extends NotifyImageView implements NotifyGcmListener {
	/**
	 * Listener built around this view and handed to the manager in initBanner; banners reach
	 * onReceive through it.
	 */
	public final NotifyGcmListener messageListener = new WeakContentReceiver(this);

	public NotifyBannerView(@NonNull Context context) {
		super(context);
	}

	public NotifyBannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public NotifyBannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public NotifyBannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes, String sss, ImageView imageView) {
		super(context, attrs, defStyleAttr, defStyleRes, sss, imageView);
	}

	public void initBanner() {
		// Requests a banner with the default filter.
		initBanner(new MessageFilter.DefaultFilter());
	}

	/**
	 * Nothing is shown until this is called; each call posts a new request.
	 */
	public void initBanner(@NonNull MessageFilter filter) {
		Context context = getContext();
		Message message = MessageHelper.createMessage(
				MessageType.NOTIFY_MANAGER_BANNER_SHOW, messageListener, filter);
		InternalFactory.getManager(context).post(message);
	}

	/**
	 * При получении баннера, его надо показать и назначить ему обработчик нажатия
	 */
	public void renderBanner(@NonNull NotifyGcmMessage message) throws Exception {
		switch (message.getType()) {
			case BANNER: {
				// Only the first icon is used. An empty icon array throws here, and onReceive then
				// hides the view and reports the failure.
				NotifyGcmMessage.Notification.Icon landing = message.getBanner().getIcons()[0];
				String url = NotifyGcmMessage.requireString(landing.icon_url, "IconUrl");
				String messageId = message.getMessageId();
				// An empty URL hides the view, but the click listener below is still set.
				if (TextUtils.isEmpty(url)) {
					setVisibility(GONE);
				} else {
					// A view hidden for an earlier empty or failed banner is shown again.
					setVisibility(VISIBLE);
					setImageUrl(url, messageId);
				}

				String notificationId = message.getMessageId();
				String activityId = landing.getLandingId();
				// The ids are captured per message, so a click reports the most recently rendered
				// banner.
				Bundle extras = new Bundle();
				extras.putString("notification_id", notificationId);
				extras.putString("activity_id", activityId);
				setOnClickListener(view -> onIconClick(extras, view));
				break;
			}
			// Any type other than BANNER throws, and onReceive handles it.
			default:
				//only support BANNER notification;
				throw new IllegalArgumentException("Not support type  " + message.getType());
		}
	}

	@Override
	public void onReceive(@Nullable NotifyGcmMessage message) {
		if (message == null) {
			setVisibility(GONE);
			return;
		}

		// Throwable is caught so that any rendering error, including runtime ones, hides the
		// banner instead of escaping the callback.
		try {
			renderBanner(message);
		} catch (Throwable e) {
			Logger.logErrorFormat("NotifyBannerView", e, "Filed to process notification message: %s", message);
			setVisibility(GONE);
			Message renderFailed = MessageHelper.createMessage(
					MessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, message.getMessageId());
			InternalFactory.getManager(getContext()).post(renderFailed);
		}
	}

	private void onIconClick(Bundle extras, View v) {
		Context context = getContext();
		Message handleIcon = MessageHelper.createMessage(MessageType.NOTIFY_MANAGER_ICON_ACTION, extras);
		InternalFactory.getManager(context).post(handleIcon);
	}
}
