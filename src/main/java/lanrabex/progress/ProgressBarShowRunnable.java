package lanrabex.progress;

import android.view.View;

import ru.pelraro.lanrabex.ui.views.ProgressBarWithDelay;

public class ProgressBarShowRunnable implements Runnable {
    public final ProgressBarWithDelay progressBar;

    public ProgressBarShowRunnable(ProgressBarWithDelay progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void run() {
        // The bar is shown only if the delay is still pending when the task runs, so clearing
        // delayPending first cancels it.
        if (progressBar.delayPending) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
