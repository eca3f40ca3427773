package ntu.speedman;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import speedserver.SpeedTestServer;

/**
 * Runs the speed-test server stand-in on 127.0.0.1 for a test, and points the app's SERVER
 * setting at it.
 */
public class SpeedServerRule extends ExternalResource {
    private SpeedTestServer server;

    public SpeedServerRule(double limit0, double limit1, double limit2) {
        server = new SpeedTestServer(new double[] {limit0, limit1, limit2}, 1024);
    }

    @Override
    protected void before() throws Throwable {
        server.start("127.0.0.1");
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE).edit()
                .putString("SERVER", "127.0.0.1").commit();
    }

    /** Serves from now on with other class limits. */
    public void restart(double limit0, double limit1, double limit2) throws Exception {
        server.stop();
        server = new SpeedTestServer(new double[] {limit0, limit1, limit2}, 1024);
        server.start("127.0.0.1");
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, in real time, until done holds; fails after the given seconds. */
    public static void runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not done within " + seconds + " s");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
