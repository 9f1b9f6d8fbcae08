package lanrabex.progress;

import android.widget.ProgressBar;

import ru.pelraro.lanrabex.ui.views.ProgressBarWithDelay;

public class ProgressBarShowRunnable implements Runnable {
    public final ProgressBarWithDelay delay;

    public ProgressBarShowRunnable(ProgressBarWithDelay delay) {
        this.delay = delay;
    }

    @Override
    public void run() {
        ProgressBarWithDelay self = delay;
        ProgressBar bar = self;
        // The bar is shown only if the delay is still pending when the task runs, so clearing
        // delayPending first cancels it. 0 is View.VISIBLE.
        if (self.delayPending) {
            bar.setVisibility(0);
        }
    }
}
