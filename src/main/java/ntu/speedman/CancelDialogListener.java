/*
 * Stops a running test when Main's progress dialog is cancelled. It cancels each stage task that
 * has been started, removes the pending watchdog and stops the upload progress timer. It then
 * clears testRunning, enables the start button again and stops the sprite animation.
 */
package ntu.speedman;

import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * Cancelling Main's progress dialog stops the run and frees the start button.
 */
public class CancelDialogListener implements DialogInterface.OnCancelListener {
    private final Main main;

    public CancelDialogListener(Main main) {
        this.main = main;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // cancel(false) does not interrupt a task blocked on its socket; the tasks check
        // isCancelled() in their loops and after them. Stages not yet started are still null,
        // hence the check.
        for (AsyncTask<?, ?, ?> stage : new AsyncTask<?, ?, ?>[] {main.speedTestTask, main.pingTask,
                main.downloadTask, main.uploadTask})
            if (stage != null)
                stage.cancel(false);
        if (main.timerHandler != null)
            main.timerHandler.removeCallbacks(main.timerRunnable);
        if (main.speedMonitor != null)
            main.speedMonitor.cancel();
        main.testRunning = false;
        main.startButton.setEnabled(true);
        new NeedleResetRunnable(main).run();
    }
}
