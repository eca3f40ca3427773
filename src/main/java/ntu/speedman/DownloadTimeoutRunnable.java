package ntu.speedman;

/**
 * Watchdog of the download stage of Main's test.
 */
public class DownloadTimeoutRunnable extends TimeoutRunnable {
    public DownloadTimeoutRunnable(Main main) {
        super(main, R.string.except_downloadTimeout, R.string.except_download);
    }
}
