package ntu.speedman;

/**
 * Watchdog of the upload stage of Main's test.
 */
public class UploadTimeoutRunnable extends TimeoutRunnable {
    public UploadTimeoutRunnable(Main main) {
        super(main, R.string.except_uploadTimeout, R.string.except_upload);
    }
}
