package ntu.speedman;

import android.os.AsyncTask;

/**
 * Watchdog of a stage of Main's test, and what a failed stage runs at once: cancels the stage,
 * frees the start button and tells the user. This one watches the phone information stage.
 */
public class TimeoutRunnable implements Runnable {
    private final Main main;
    private final AsyncTask<?, ?, ?> stage;
    private final int title;
    private final int message;

    public TimeoutRunnable(Main main) {
        this(main, main.speedTestTask, R.string.except_serverTimeout, R.string.except_server);
    }

    TimeoutRunnable(Main main, AsyncTask<?, ?, ?> stage, int title, int message) {
        this.main = main;
        this.stage = stage;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        if (stage != null)
            stage.cancel(false);
        if (main.speedMonitor != null)
            main.speedMonitor.cancel();
        main.testRunning = false;
        main.progressDialog.hide();
        main.startButton.setEnabled(true);
        new NeedleResetRunnable(main).run();
        UserInfo.show(main, main.getText(title).toString(), main.getText(message).toString());
    }
}
