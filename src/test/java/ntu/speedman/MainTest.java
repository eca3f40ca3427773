/*
 * Exercises Main's speed test under Robolectric against the local server that SpeedServerRule
 * provides for each test. It covers a full run with a pause and resume in the middle, a watchdog
 * timeout, a user cancel, the network-type label that saveResult stores, and the number helpers.
 * controller grants fine location before the activity is built, and start only returns the built
 * Main. Tests wait with SpeedServerRule.runUntil while background work finishes and its posts
 * reach the main looper.
 */
package ntu.speedman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/**
 * Main, the older version's speed test, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * As a JUnit rule, a new server is set up before each test method and torn down after it.
     */
    @Rule
    public SpeedServerRule server = new SpeedServerRule(0.5, 2, 20);

    private static ActivityController<Main> controller() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(Main.class).setup();
    }

    private static Main start() {
        return controller().get();
    }

    @Test
    public void startRunsEachStageStoresTheRecordAndShowsTheDialog() throws Exception {
        ActivityController<Main> controller = controller();
        Main main = controller.get();
        main.startButton.performClick();
        // Start stays disabled for the whole run, so the later wait for it to be enabled again
        // marks the end of the run.
        assertFalse(main.startButton.isEnabled());
        // Leaving the screen and coming back keeps the activity and its run.
        controller.pause().stop();
        assertFalse(main.isFinishing());
        controller.restart().resume();
        SpeedServerRule.runUntil(() -> main.startButton.isEnabled(), 40);

        List<DataEntry> records = main.database.getAllDataEntry();
        assertEquals(1, records.size());
        DataEntry record = records.get(0);
        assertTrue(record.ping > 0);
        // 8192 kbps is 8 Mbps. The 2048 delta allows a quarter either way for timing.
        assertEquals(8192, record.download, 2048);
        assertEquals(8192, record.upload, 2048);
        assertEquals("127.0.0.1", record.publicIp);
        // No location is simulated in this test, so the record keeps -1.
        assertEquals(-1, record.latitude, 0);
        // 8 Mbps lies between the 2 and 20 Mbps limits: a good connection.
        assertEquals(2, main.connectionQuality);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.goodconnection),
                ((TextView) dialog.findViewById(R.id.finish_text)).getText().toString());
        // The view shows the download in Mbps: kbps divided by 1024 and rounded by
        // roundTwoDecimals, so 8192 gives 8.0.
        assertEquals(Double.toString(Main.roundTwoDecimals(record.download / 1024)),
                main.downloadSpeedView.getText().toString().trim());
    }

    @Test
    public void watchdogAndCancelStopTheRunAndFreeStart() throws Exception {
        Main main = start();
        main.startButton.performClick();
        // The download is a second in when its 60 s watchdog runs out.
        SpeedServerRule.runUntil(() -> main.progressBar.getProgress() >= 25, 20);
        // idleFor advances the main looper's clock by 60 s, which runs the watchdog that was
        // posted with a delay when the download started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(main.downloadTask.isCancelled());
        assertTrue(main.startButton.isEnabled());
        AlertDialog timeout = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.except_downloadTimeout), shadowOf(timeout).getTitle().toString());

        main.startButton.performClick();
        SpeedServerRule.runUntil(() -> main.progressBar.getProgress() >= 25, 20);
        // Cancelling the progress dialog is the user's way to stop. The asserts that follow check
        // that it cancels the download task and frees start.
        main.progressDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.downloadTask.isCancelled());
        assertTrue(main.startButton.isEnabled());
        // The sleep gives background threads time to end, and the idle runs anything they posted.
        // The empty table then shows that no late save happened.
        Thread.sleep(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.database.getAllDataEntry().isEmpty());
    }

    @Test
    public void saveResultLabelsTheNetworkType() throws Exception {
        Main main = start();
        // serverJson stays the same across cases. Only resultJson changes between saves.
        main.serverJson = new JSONObject().put("http_upload", 1024.0).put("ipS", "198.51.100.7");
        // Each case holds wifi_on, a network_type code and the expected label. 13 and 15 are
        // TelephonyManager's LTE and HSPA+ codes, -1 gives Unknown, and 99 matches no label, so
        // the result is null. The last case has wifi_on other than "0" and gets "wifi" even with
        // code 13.
        Object[][] cases = {{"0", 13, "LTE"}, {"0", 15, "HSPA+"}, {"0", -1, "Unknown"}, {"0", 99, null},
                {"\"lab\"", 13, "wifi"}};
        for (Object[] c : cases) {
            main.resultJson = new JSONObject().put("ip", "10.0.0.2").put("latitude", -1).put("longitude", -1)
                    .put("wifi_on", c[0]).put("network_type", c[1]);
            Main.saveResult(main);
            assertEquals(c[2], main.database.getAllDataEntry().get(0).networkType);
        }
    }

    @Test
    @Config(qualifiers = "de-rDE") // a comma is the locale's decimal separator
    public void numbersAreFormattedToTwoDigitsAndTwoDecimals() {
        // twoDigits pads values below 10 with a leading zero and leaves wider numbers whole.
        assertEquals("05", Main.twoDigits(5));
        assertEquals("123", Main.twoDigits(123));
        // 3.14159 is rounded to 3.14, and the zero delta demands that exact double even though the
        // locale writes a comma.
        assertEquals(3.14, Main.roundTwoDecimals(3.14159), 0);
        // DecimalFormat rounds half to even.
        assertEquals(0.12, Main.roundTwoDecimals(0.125), 0);
    }
}
