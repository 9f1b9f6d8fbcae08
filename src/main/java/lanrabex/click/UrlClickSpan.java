/*
 * A clickable text span tied to a landing activity: a tap marks the landing closed, posts a
 * URL-click message carrying the activity's extras and this span's URL to the manager from
 * InternalFactory, then finishes the activity.
 */
package lanrabex.click;

import android.os.Message;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;

import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;

import ru.pelraro.lanrabex.ui.activities.BaseLandingActivity;
import ru.pelraro.notify.core.api.InternalFactory;

public class UrlClickSpan extends ClickableSpan {

    @NonNull
    public final URLSpan url;

    @NonNull
    public final BaseLandingActivity activity;

    public UrlClickSpan(@NonNull final BaseLandingActivity activity, @NonNull final URLSpan url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(@NonNull final View widget) {
        activity.markLandingClosed();
        final Message message = MessageHelper.createMessage(
                MessageType.NOTIFY_MANAGER_URL_CLICK_ACTION,
                activity.buildExtras(),
                url.getURL());
        // The message is posted before finish, while the activity is still usable as the context
        // for getManager.
        InternalFactory.getManager(activity).post(message);
        activity.finish();
    }
}
