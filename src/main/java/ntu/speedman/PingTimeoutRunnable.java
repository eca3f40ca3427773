package ntu.speedman;

/**
 * Watchdog of the ping stage of Main's test.
 */
public class PingTimeoutRunnable extends TimeoutRunnable {
    public PingTimeoutRunnable(Main main) {
        super(main, R.string.except_pingTimeout, R.string.except_ping);
    }
}
