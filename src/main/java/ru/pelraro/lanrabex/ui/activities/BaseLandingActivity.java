/*
 * Abstract landing screen that takes a notification id and an activity id from its launching
 * intent and renders the notification content. Content comes either from JSON carried in the
 * intent or, if that does not render, from a data request answered through onReceive. Lifecycle
 * events (open, dismiss, closed, render failed) go to the notify manager as bus messages carrying
 * both ids from buildExtras. The ids are set only by handleIntent, so it must run and return true
 * before the other methods rely on them. The rendered flag, set by renderNotification, decides
 * whether the data request is made and whether its failure closes the screen.
 */
package ru.pelraro.lanrabex.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.cache.NotifyGcmListener;
import lanrabex.click.UrlClickSpan;
import lanrabex.listeners.WeakContentReceiver;
import lanrabex.session.ExceptionReporter;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.AppUtils;
import ru.pelraro.notify.core.utils.json.JsonHelper;

/**
 * Берется готовый лендинг. На нем показывается все что указано для лендинга
 * так же есть обработка лендинга на наружу и обратно
 *
 */
public abstract class BaseLandingActivity extends AppCompatActivity implements NotifyGcmListener {
	/**
	 * Listener built around this activity; it is passed to the data request in handleIntent and to
	 * the refresh request in onConfigurationChanged, and results reach onReceive through it.
	 */
	@NonNull
	public final NotifyGcmListener messageReceiver = new WeakContentReceiver(this);
	/**
	 * Set by markLandingClosed; onDestroy posts LANDING_CLOSED only while this is false, so a back
	 * press or dismiss is not followed by a second close message.
	 */
	public boolean landingClosed = false;
	@Nullable
	public String notificationId;
	@Nullable
	public String activityId;
	/**
	 * Future of the data request from handleIntent; onDestroy cancels it if it is still running.
	 */
	@Nullable
	public Future<?> dataRequest = null;
	/**
	 * Set to true only after renderMessage returns without throwing, and never reset.
	 */
	@NonNull
	public final AtomicBoolean rendered = new AtomicBoolean(false);

	/**
	 * Создаем лендинг
	 *
	 * @return false если вышли
	 */
	public boolean handleIntent() {
		Intent intent = getIntent();
		// With no intent there are no ids, so the screen finishes and the caller gets false.
		if (intent == null) {
			Logger.logErrorFormat("BaseLandingActivity", new RuntimeException(), "Null intent is not allowed");
			finish();
			return false;
		}
		Logger.logVerboseFormat("BaseLandingActivity", "create with %s", AppUtils.describeBundle(intent.getExtras()));
		notificationId = intent.getStringExtra("notification_id");
		activityId = intent.getStringExtra("activity_id");

		// This flag is written into the intent by markLandingClosed, so an activity started again
		// with an already closed intent finishes instead of showing the landing twice.
		if (intent.getBooleanExtra("landing_already_close", false)) {
			Logger.logErrorFormatted("BaseLandingActivity", "Landing %s for notification %s already closed",
					activityId, notificationId);
			finish();
			return false;
		} else if (TextUtils.isEmpty(notificationId) || TextUtils.isEmpty(activityId)) {
			Logger.logErrorFormat("BaseLandingActivity", new RuntimeException(),
					"Empty notificationId or activityId are not allowed");
			finish();
			return false;
		}

		final String messageJson = intent.getStringExtra("message_json");
		// The JSON is optional; a parse failure is only logged, and the code falls through to the
		// data request below.
		if (messageJson != null) {
			NotifyGcmMessage message = null;
			try {
				message = JsonHelper.fromJson(messageJson, NotifyGcmMessage.class);
			} catch (Exception e) {
				Logger.logError("BaseLandingActivity", "Can not parse message", e);
			}
			if (message != null) {
				Logger.logDebug("BaseLandingActivity", "Rendering from json");
				renderNotification(message);
			}
		}

		// A successful render from JSON skips the request; no JSON, bad JSON or a render that
		// threw all leave rendered false and fetch the data.
		if (rendered.get()) {
			return true;
		}

		// runOnUiThread makes onDataRequestFailed, which calls finish, run on the UI thread
		// whatever thread calls the failure callback.
		dataRequest = InternalFactory.submitRequest(
				this, notificationId, messageReceiver, () -> runOnUiThread(this::onDataRequestFailed));
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs each time the activity becomes visible, so OPEN_ACTION is posted again when
		// the user returns to it.
		Message message = MessageHelper.createMessage(MessageType.NOTIFY_MANAGER_OPEN_ACTION, buildExtras());
		InternalFactory.getManager(this).post(message);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!landingClosed) {
			Message message = MessageHelper.createMessage(MessageType.NOTIFY_MANAGER_LANDING_CLOSED, buildExtras());
			InternalFactory.getManager(this).post(message);
		}
		// Runs after the check above so LANDING_CLOSED is posted at most once, and the flag is
		// stored in the intent.
		markLandingClosed();

		Future<?> request = dataRequest;
		if (request != null && !request.isDone()) {
			Logger.logDebug("BaseLandingActivity", "Interrupt data request");
			// cancel(true) interrupts the request task if it has started.
			dataRequest.cancel(true);
		}
	}

	public View.OnClickListener getDismissListener() {
		// Empty ids are only reported silently; the listener is returned anyway.
		if (TextUtils.isEmpty(notificationId) || TextUtils.isEmpty(activityId)) {
			//получаем эти данные из интента и он в методе create обрабатывается
			ExceptionReporter.reportSilentFormat("BaseLandingActivity", new RuntimeException(), "Call and check result onCreateInternal before call base method ");
		}

		return this::onDismiss;
	}

	public void markLandingClosed() {
		landingClosed = true;
		Intent intent = getIntent();
		if (intent == null) {
			// With no intent, a new one aimed at this class is built so the flag can still be
			// stored; setIntent makes later getIntent calls see it.
			intent = new Intent(getBaseContext(), BaseLandingActivity.class);
		}
		intent.putExtra("landing_already_close", true);
		setIntent(intent);
	}

	public void setHtmlText(@NonNull TextView textView, @NonNull String text) {
		Spanned source;
		int htmlFlags;
		// On API 24 and later the flags add line breaks after block elements and apply CSS
		// colours; older versions use the legacy parser.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			htmlFlags = Html.FROM_HTML_MODE_LEGACY |
					Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV |
					Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM |
					Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST |
					Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH |
					Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE |
					Html.FROM_HTML_OPTION_USE_CSS_COLORS |
					Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING;
			source = Html.fromHtml(text, htmlFlags);
		} else {
			//noinspection deprecation
			source = Html.fromHtml(text);
		}

		final SpannableStringBuilder builder = new SpannableStringBuilder(source);

		// Each URLSpan is swapped for a UrlClickSpan over the same range with the same flags, so
		// taps go through UrlClickSpan. For example, <a href="x">Go</a> gives one URLSpan over
		// 0..2, which becomes a UrlClickSpan over 0..2.
		final URLSpan[] originSpans = builder.getSpans(0, source.length(), URLSpan.class);
		for (final URLSpan urlSpan : originSpans) {
			final int start = builder.getSpanStart(urlSpan);
			final int end = builder.getSpanEnd(urlSpan);
			final int flags = builder.getSpanFlags(urlSpan);

			UrlClickSpan newSpan = new UrlClickSpan(this, urlSpan);
			builder.setSpan(newSpan, start, end, flags);
			builder.removeSpan(urlSpan);
		}

		textView.setText(builder);
		// Without LinkMovementMethod, the TextView does not pass taps to clickable spans.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Marked closed so the onDestroy that follows posts no LANDING_CLOSED; a DISMISS is sent
		// instead.
		markLandingClosed();
		Message message = MessageHelper.createMessage(MessageType.NOTIFY_MANAGER_DISMISS_ACTION, buildExtras());
		InternalFactory.getManager(this).post(message);
	}

	private void onDismiss(View v) {
		// Same messages as a back press, but the screen finishes itself here.
		markLandingClosed();
		Message message = MessageHelper.createMessage(MessageType.NOTIFY_MANAGER_DISMISS_ACTION, buildExtras());
		InternalFactory.getManager(this).post(message);
		finish();
	}

	@NonNull
	public Bundle buildExtras() {
		Bundle extras = new Bundle();
		// Null ids are stored as null values.
		extras.putString("notification_id", notificationId);
		extras.putString("activity_id", activityId);
		return extras;
	}

	@Override
	public void onReceive(@Nullable NotifyGcmMessage message) {
		Logger.logDebug("BaseLandingActivity", "Receive message " + message.toString());
		// TextUtils.equals counts two nulls as equal. A message for any other notification closes
		// the screen without rendering.
		if (!TextUtils.equals(message.getMessageId(), notificationId)) {
			Logger.logErrorFormatted(
					"BaseLandingActivity",
					"Unexpected message id: %s (expected: %s)",
					message.getMessageId(),
					notificationId);
			finish();
			return;
		}

		Logger.logDebug("BaseLandingActivity", "Rendering from content receiver");
		renderNotification(message);
	}

	/**
	 * Отрисовка содержимого сообщения
	 */
	public abstract void renderMessage(@NonNull NotifyGcmMessage message) throws Throwable;

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Requests the notification data again on each configuration change this activity handles;
		// the answer arrives in onReceive and renders again.
		Message message = MessageHelper.createMessage(
				MessageType.NOTIFY_MANAGER_REQUEST_DATA, notificationId, messageReceiver);
		InternalFactory.getManager(this).post(message);
	}

	public final void onDataRequestFailed() {
		// Once content is rendered, a failed request is ignored and the shown landing stays open.
		if (!rendered.get()) {
			Logger.logErrorFormatted("BaseLandingActivity", "Failed request inapp data");
			finish();
			Message message = MessageHelper.createMessage(
					MessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, notificationId);
			InternalFactory.getManager(this).post(message);
		}
	}

	public final void renderNotification(@NonNull NotifyGcmMessage message) {
		// Throwable is caught because renderMessage declares it. Any failure finishes the screen
		// and reports RENDER_FAILED for notificationId.
		try {
			renderMessage(message);
			rendered.set(true);
		} catch (Throwable e) {
			Logger.logErrorFormat("BaseLandingActivity", e, "Failed to process notification message: %s", message);
			finish();
			Message renderFailed = MessageHelper.createMessage(
					MessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, notificationId);
			InternalFactory.getManager(this).post(renderFailed);
		}
	}
}
