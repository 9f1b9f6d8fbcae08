/*
 * Shows a landing screen with an optional image, a title, rich text and up to three action
 * buttons. onCreate inflates the layout and binds the views, then stops early unless handleIntent
 * succeeds. renderMessage, an override from the base class, finds the landing for activityId in an
 * in-app or notification message and fills the image, text, fonts and buttons. It then calls
 * applyColorScheme, which tints the views from the payload colors or from the resource fallbacks
 * for day or night mode. A button click posts NOTIFY_MANAGER_BUTTON_ACTION with that button's
 * index and closes the activity.
 */
package ru.pelraro.lanrabex.ui.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;

import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.ui.views.NotifyImageView;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.AppUtils;

public class NewImageAndTextActivity extends BaseLandingActivity {

	public AppCompatImageButton closeButton;
	public NotifyImageView imageView;
	public FrameLayout contentFrame;
	public Button[] buttons;
	public TextView titleTextView;
	public TextView richTextView;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_activity_image_and_text);
		// The status bar is made translucent on KitKat and later, and from Android P onward the
		// window may also extend into the display cutout along the short edges.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
		closeButton = findViewById(R.id.closeButton);
		imageView = findViewById(R.id.imageView);
		contentFrame = findViewById(R.id.content_frame_layout);
		richTextView = findViewById(R.id.richTextView);
		buttons = new Button[3];
		buttons[0] = findViewById(R.id.button0);
		buttons[1] = findViewById(R.id.button1);
		buttons[2] = findViewById(R.id.button2);
		titleTextView = findViewById(R.id.titleTextView);
		richTextView = findViewById(R.id.richTextView);

		// If handleIntent returns false, setup stops here and the close button is left without a
		// click listener.
		if (!handleIntent()) {
			return;
		}

		closeButton.setOnClickListener(getDismissListener());

		// The theme attribute is resolved to a drawable resource id so that the close button gets
		// the borderless ripple background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			TypedValue outValue = new TypedValue();
			getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
			closeButton.setBackgroundResource(outValue.resourceId);
		}
	}

	@Override
	public void renderMessage(@NonNull NotifyGcmMessage message) throws Throwable {
		NotifyGcmMessage.Notification.Landing landing;
		// The landing is looked up by activityId. Any type other than INAPP or NOTIFICATION throws, and
		// renderMessage lets the exception propagate.
		switch (message.getType()) {
			case INAPP: {
				landing = message.getInApp().getLandings().get(activityId);
				break;
			}
			case NOTIFICATION: {
				NotifyGcmMessage.Notification notification = message.getNotification();
				landing = NotifyGcmMessage.Notification.getLanding(activityId, notification.getLandings());
				break;
			}
			default: {
				throw new IllegalArgumentException("Not support type " + message.getType());
			}
		}

		if (landing == null) {
			Logger.logErrorFormatted("NewImageAndTextActivity", "No landing for message: %s", message);
			finish();
			return;
		}

		boolean isNightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

		NotifyGcmMessage.Notification.Landing.Activity landingActivity = landing.getActivity();

		NotifyGcmMessage.Notification.Landing.Template template = landingActivity.getTemplate();
		{
			// The dark-mode image is used only in night mode and only when its URL is non-empty;
			// otherwise the day URL is used. When the chosen URL is empty, the image view is
			// hidden.
			String url = isNightMode && !TextUtils.isEmpty(template.dm_image_url) ? template.dm_image_url : template.image_url;
			String messageId = message.getMessageId();
			if (!TextUtils.isEmpty(url)) {
				imageView.setImageUrl(url, messageId);
			} else {
				imageView.setVisibility(View.GONE);
			}
		}

		String descTypefaceName = getString(R.string.lanrabex_custom_font_desc);
		String titleTypefaceName;
		// An empty font-name string resource leaves the default typeface in place; a non-empty one
		// is loaded from the app's assets.
		if (!TextUtils.isEmpty(titleTypefaceName = getString(R.string.lanrabex_custom_font_title))) {
			Typeface typeface = Typeface.createFromAsset(getAssets(), titleTypefaceName);
			titleTextView.setTypeface(typeface);
		}

		if (!TextUtils.isEmpty(NotifyGcmMessage.requireString(template.title, "Title"))) {
			setHtmlText(titleTextView, NotifyGcmMessage.requireString(template.title, "Title"));
		}
		setHtmlText(richTextView, NotifyGcmMessage.requireString(template.content, "Content"));
		if (!TextUtils.isEmpty(descTypefaceName)) {
			Typeface typeface = Typeface.createFromAsset(getAssets(), descTypefaceName);
			richTextView.setTypeface(typeface);
		}

		Button[] buttons = this.buttons;

		NotifyGcmMessage.Notification.Button[] notifyButtons = landingActivity.getButtonsOrEmpty();
		// Buttons beyond the three views are ignored, and views with no matching payload button
		// are left as the layout set them. For example, five payload buttons show three views, and
		// one payload button fills only buttons[0].
		int length = Math.min(buttons.length, notifyButtons.length);
		String buttonTypefaceName = getString(R.string.lanrabex_custom_font_button);
		for (int i = 0; i < length; i++) {
			final Button button = buttons[i];
			NotifyGcmMessage.Notification.Button notifyButton = notifyButtons[i];
			button.setText(NotifyGcmMessage.requireString(notifyButton.text, "Text"));
			button.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(buttonTypefaceName)) {
				Typeface typeface = Typeface.createFromAsset(getAssets(), buttonTypefaceName);
				button.setTypeface(typeface);
			}
			final int buttonIndex = i;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The steps run in order: the landing is marked closed, extras carrying the
					// clicked index are posted to the manager, and only then does the activity
					// finish.
					NewImageAndTextActivity.this.markLandingClosed();
					Bundle extras = NewImageAndTextActivity.this.buildExtras();
					extras.putInt("button_index", buttonIndex);
					android.os.Message message = MessageHelper.createMessage(MessageType.NOTIFY_MANAGER_BUTTON_ACTION, extras);
					InternalFactory.getManager(NewImageAndTextActivity.this).post(message);
					finish();
				}
			});
		}

		// dm_colors or colors may be null, and applyColorScheme then falls back to resource colors
		// for every element.
		NotifyGcmMessage.Notification.Landing.ColorScheme colors = (isNightMode)
			? landingActivity.getTemplate().dm_colors
			: landingActivity.getTemplate().colors;

		applyColorScheme(colors, isNightMode);
	}

	/**
	 * Selects the night-mode or day resource id by mode and passes it with the payload color to
	 * AppUtils.resolveColor. A null result tells applyColorScheme to leave that element's color
	 * unchanged.
	 */
	public static Integer pickColor(@NonNull Context context, @Nullable Integer colorFromPayload, @StringRes int idRes, @StringRes int nightModeIdRes, boolean isNightMode) {
		if (isNightMode) {
			return AppUtils.resolveColor(context, colorFromPayload, nightModeIdRes);
		} else {
			return AppUtils.resolveColor(context, colorFromPayload, idRes);
		}
	}

	/**
	 * A null colorScheme sends a null payload color for all five roles. The accent color tints
	 * links and button backgrounds, and this relies on every button background being a
	 * GradientDrawable, because the cast throws otherwise.
	 */
	public final void applyColorScheme(@Nullable NotifyGcmMessage.Notification.Landing.ColorScheme colorScheme, boolean isNightMode) throws Exception {
		Integer accent = pickColor(this, colorScheme == null ? null : NotifyGcmMessage.parseColor(colorScheme.accent), R.string.lanrabex_resource_color_id, R.string.lanrabex_resource_dark_color_id, isNightMode);
		Integer closeButton = pickColor(this, colorScheme == null ? null : NotifyGcmMessage.parseColor(colorScheme.close_btn), R.string.lanrabex_resource_close_color_id, R.string.lanrabex_resource_dark_close_color_id, isNightMode);
		Integer background = pickColor(this, colorScheme == null ? null : NotifyGcmMessage.parseColor(colorScheme.bg), R.string.lanrabex_resource_bg_color_id, R.string.lanrabex_resource_dark_bg_color_id, isNightMode);
		Integer text = pickColor(this, colorScheme == null ? null : NotifyGcmMessage.parseColor(colorScheme.text), R.string.lanrabex_resource_text_color_id, R.string.lanrabex_resource_dark_text_color_id, isNightMode);
		Integer button = pickColor(this, colorScheme == null ? null : NotifyGcmMessage.parseColor(colorScheme.btn_text), R.string.lanrabex_resource_button_color_id, R.string.lanrabex_resource_dark_button_color_id, isNightMode);

		if (closeButton != null) {
			Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.lanrabex_close_button, getTheme());
			drawable.setColorFilter(closeButton, PorterDuff.Mode.SRC_ATOP);
			this.closeButton.setImageDrawable(drawable);
		}
		if (accent != null) {
			titleTextView.setLinkTextColor(accent);
			richTextView.setLinkTextColor(accent);
		}
		if (background != null) {
			contentFrame.setBackgroundColor(background);
		}
		if (text != null) {
			titleTextView.setTextColor(text);
			richTextView.setTextColor(text);
		}

		// The loop covers all three button views, including ones that stay hidden because the
		// payload has fewer buttons.
		for (int i = 0; i < buttons.length; i++) {
			Button buttonView = buttons[i];
			if (accent != null) {
				GradientDrawable backgroundGradient = (GradientDrawable) buttonView.getBackground();
				backgroundGradient.setColor(accent);
			}
			if (button != null) {
				buttonView.setTextColor(button);
			}
		}
	}
}
