/*
 * Collects an event for each fragment attach and detach it observes, named by getFragmentName.
 */
package lanrabex.system;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Collections;
import java.util.Map;

import ru.pelraro.lanrabex.api.NotificationFactory;

public class FragmentTracker extends FragmentManager.FragmentLifecycleCallbacks {

    public final Context context;

    public Map<Class, String> nameOverrides = Collections.emptyMap();

    public FragmentTracker(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
        // Uses the context passed with the attach callback rather than the stored field.
        NotificationFactory.get(context).collectEvent("NotifyFragmentAttached", getFragmentName(f));
    }

    @Override
    public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
        // The detach callback gives no context, so the stored one is used.
        NotificationFactory.get(context).collectEvent("NotifyFragmentDetached", getFragmentName(f));
    }

    @NonNull
    public final String getFragmentName(@NonNull Fragment fragment) {
        // Names are chosen in this order: NameProvider, then nameOverrides, then the fragment tag.
        // Unlike the activity version, a null or empty result from any of these falls back to the
        // class simple name. Example: with no provider, no override and the tag details, the name
        // is details; a fragment added without a tag gets its simple name.
        String fragmentName;

        if (fragment instanceof NameProvider) {
            fragmentName = ((NameProvider) fragment).getName();
        } else if (nameOverrides.containsKey(fragment.getClass())) {
            fragmentName = nameOverrides.get(fragment.getClass());
        } else {
            fragmentName = fragment.getTag();
        }

        if (TextUtils.isEmpty(fragmentName)) {
            fragmentName = fragment.getClass().getSimpleName();
        }

        return fragmentName;
    }
}
