package ntu.speedman;

/**
 * Watchdog of a stage of Main's test, and what a failed stage runs at once: stops the run as
 * cancelling the progress dialog does, and tells the user. This one watches the phone information
 * stage.
 */
public class TimeoutRunnable implements Runnable {
    private final Main main;
    private final int title;
    private final int message;

    public TimeoutRunnable(Main main) {
        this(main, R.string.except_serverTimeout, R.string.except_server);
    }

    TimeoutRunnable(Main main, int title, int message) {
        this.main = main;
        this.title = title;
        this.message = message;
    }

    /**
     * A stage has ended: its watchdog is removed, and if it failed, run at once. Returns whether
     * the stage succeeded.
     */
    static boolean stageEnded(Main main, boolean succeeded) {
        main.timerHandler.removeCallbacks(main.timerRunnable);
        if (!succeeded)
            main.timerRunnable.run();
        return succeeded;
    }

    @Override
    public void run() {
        new CancelDialogListener(main).onCancel(main.progressDialog);
        main.progressDialog.hide();
        UserInfo.show(main, main.getText(title).toString(), main.getText(message).toString());
    }
}
