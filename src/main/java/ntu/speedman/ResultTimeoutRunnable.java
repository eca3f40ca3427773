package ntu.speedman;

/**
 * Watchdog of the result query stage of Main's test.
 */
public class ResultTimeoutRunnable extends TimeoutRunnable {
    public ResultTimeoutRunnable(Main main) {
        super(main, R.string.except_serverTimeout, R.string.except_server);
    }
}
