/*
 * Drives MainActivity's Speed tab under Robolectric against SpeedServerRule's local server. The
 * tests cover a full run with a simulated location and a recreate under another unit, a cellular
 * run, failed connections, the stage watchdogs with retry and cancel, leaving during the upload, a
 * slow download, and the location permission flow. start grants fine location and builds the
 * activity, and runTest clicks start and waits until the button is enabled again, which marks the
 * end of a run. speedFragment finds the SpeedFragment so tests can call its tasks directly, and
 * summary reads the result text of the newest dialog. Shared preferences under "DATA" set the
 * server address and the speed unit before the activity is built.
 */
package ntu.speedman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class SpeedFragmentTest {
    /**
     * The rule is rebuilt for each test method, and the cellular test restarts it with other
     * figures.
     */
    @Rule
    public SpeedServerRule server = new SpeedServerRule(1, 5, 20);

    private static ActivityController<MainActivity> start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    private static void runTest(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.startTest).performClick();
        // Start stays disabled for the whole run, so its return marks the end whether the run
        // stored a result or failed.
        SpeedServerRule.runUntil(() -> activity.findViewById(R.id.startTest).isEnabled(), 40);
    }

    private static SpeedFragment speedFragment(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof SpeedFragment)
                return (SpeedFragment) fragment;
        // Fails the test instead of returning null when no SpeedFragment is attached.
        throw new AssertionError("no Speed tab");
    }

    private static String summary() {
        // Takes the newest dialog, so it must be called right after the run whose summary is
        // wanted.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.finish_text)).getText().toString();
    }

    @Test
    @Config(qualifiers = "de-rDE") // a comma is the locale's decimal separator
    public void startRunsTheWholeTestStoresAndShowsTheResult() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.startTest).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0174);
        fix.setLongitude(121.5405);
        // The location is reported after start is clicked, and the latitude and longitude checks
        // show that it reaches the record.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        SpeedServerRule.runUntil(() -> activity.findViewById(R.id.startTest).isEnabled(), 40);

        List<DataEntry> records = activity.db.getAllDataEntry();
        assertEquals(1, records.size());
        DataEntry record = records.get(0);
        assertTrue(record.ping > 0);
        // The stand-in sends and reads 1024 KB/s, 8192 kbps: "good" between 5 and 20 Mbps.
        assertEquals(8192, record.download, 2048);
        assertEquals(8192, record.upload, 2048);
        assertEquals(25.0174, record.latitude, 1e-9);
        assertEquals(121.5405, record.longitude, 1e-9);
        assertEquals("127.0.0.1", record.publicIp);
        assertEquals(activity.getString(R.string.goodconnection), summary());
        // The ping view matches Float.toString, which writes a dot, even though this locale would
        // write a comma.
        assertEquals(Float.toString(record.ping), text(activity, R.id.ping));
        // The download is shown in Mbps, rounded to two places by Math.round(x * 100) / 100.0, so
        // 8192 kbps shows as 8.0.
        assertEquals(Double.toString(Math.round(record.download / 1024 * 100) / 100.0),
                text(activity, R.id.download_speed));
        assertEquals("Mbps", text(activity, R.id.upload_unit));
        // The History tab's list already holds the new record.
        ListView history = activity.findViewById(R.id.list);
        assertEquals(1, history.getAdapter().getCount());

        // Recreated with kBps chosen, the fragment shows the saved result divided by 8.
        activity.getSharedPreferences("DATA", 0).edit().putInt("SPEED_UNIT", R.id.unit_second).commit();
        // recreate builds a new activity instance, and the checks read from that instance, not
        // from the old one.
        MainActivity recreated = controller.recreate().get();
        assertEquals("kBps", text(recreated, R.id.download_unit));
        // 8192 kbps divided by 8 gives 1024.0 kBps.
        assertEquals(Double.toString(Math.round(record.upload / 8 * 100) / 100.0),
                text(recreated, R.id.upload_speed));
        // Ping is not affected by the speed unit.
        assertEquals(Float.toString(record.ping), text(recreated, R.id.ping));
    }

    @Test
    public void cellularResultIsLabelledByNetworkTypeAndSlowSpeedIsVeryPoor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Grants phone-state access so the app can read the telephony network type and cell
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Marks the active network as cellular, so the run is labelled by the telephony network
        // type and not as wifi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), cellular);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // A GSM cell location is used for the run. The CDMA case is checked at the end.
        shadowOf(telephony).setCellLocation(new GsmCellLocation());
        // 8 Mbps is under the first limit of a server that asks 20 Mbps for a turtle.
        server.restart(20, 30, 40);
        MainActivity activity = start().get();
        // This version's SignalStrength text holds no LTE reading where the code looks.
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        // rssiLTE stays at -9999 after the empty signal strength is set.
        assertEquals(-9999, activity.rssiLTE);
        runTest(activity);

        DataEntry record = activity.db.getAllDataEntry().get(0);
        assertEquals("LTE", record.networkType);
        assertEquals(activity.getString(R.string.verybadconnection), summary());

        // A CDMA phone's cell location gives the fallback cell fields.
        shadowOf(telephony).setCellLocation(new CdmaCellLocation());
        SpeedFragment fragment = speedFragment(activity);
        // PhoneInfo is an inner class, so it is built on the fragment with fragment.new.
        // doInBackground runs directly on the test thread and fills fragment.json.
        assertTrue(fragment.new PhoneInfo().doInBackground());
        // With a CDMA cell location, cell_cid is stored as the string "-1".
        assertEquals("-1", fragment.json.getString("cell_cid"));
    }

    @Test
    public void refusedConnectionTellsTheUserAndFreesStart() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA", 0).edit()
                .putString("SERVER", "127.0.0.2").commit();
        MainActivity activity = start().get();
        runTest(activity);

        AlertDialog message = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_downloadTest), shadowOf(message).getTitle().toString());
        assertEquals(activity.getString(R.string.msgConnectionTimeout), shadowOf(message).getMessage().toString());
        assertTrue(activity.db.getAllDataEntry().isEmpty());

        // A refused result query is told too, and stores no record.
        SpeedFragment fragment = speedFragment(activity);
        // Both JSON fields are set to empty objects before the query, and execute runs it in the
        // background rather than on the test thread.
        fragment.json = new JSONObject();
        fragment.json_feedback = new JSONObject();
        fragment.new QueryServer_v2().execute("token");
        // Waits for a dialog other than the download message, which is the query's own report.
        SpeedServerRule.runUntil(() -> ShadowAlertDialog.getLatestDialog() != message, 20);
        AlertDialog queryMessage = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msgConnectionTimeout), shadowOf(queryMessage).getMessage().toString());
        assertTrue(activity.db.getAllDataEntry().isEmpty());
    }

    @Test
    public void stageWatchdogOffersRetryAndCancel() throws Exception {
        MainActivity activity = start().get();
        ProgressBar progress = activity.findViewById(R.id.progressBar01);
        activity.findViewById(R.id.startTest).performClick();
        // The ping is on (its replies wait for the main thread) when its 30 s watchdog runs out.
        SpeedFragment fragment = speedFragment(activity);
        // mTask being set shows the ping stage has begun, so its watchdog is pending.
        SpeedServerRule.runUntil(() -> fragment.mTask != null, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AlertDialog pingTimeout = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.except_pingTimeout), shadowOf(pingTimeout).getTitle().toString());

        // Retry pings again and goes on to the download, whose 60 s watchdog runs out.
        pingTimeout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SpeedServerRule.runUntil(() -> progress.getProgress() >= 20, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AlertDialog timeout = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.except_downloadTimeout), shadowOf(timeout).getTitle().toString());

        // Retry downloads again and goes on to the upload, whose 30 s watchdog then runs out.
        timeout.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SpeedServerRule.runUntil(() -> progress.getProgress() >= 50, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AlertDialog uploadTimeout = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.except_uploadTimeout), shadowOf(uploadTimeout).getTitle().toString());
        // While a watchdog dialog is open the run is not over, so start stays disabled.
        assertFalse(activity.findViewById(R.id.startTest).isEnabled());

        // Cancelling the dialog ends the run: start comes back and nothing is stored.
        uploadTimeout.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.startTest).isEnabled());
        assertTrue(activity.db.getAllDataEntry().isEmpty());
    }

    @Test
    public void leavingDuringTheUploadStopsTheRun() throws Exception {
        ActivityController<MainActivity> controller = start();
        SpeedFragment fragment = speedFragment(controller.get());
        ProgressBar progress = controller.get().findViewById(R.id.progressBar01);
        controller.get().findViewById(R.id.startTest).performClick();
        // The upload is sending (bar at 53 or more) when the screen goes.
        SpeedServerRule.runUntil(() -> progress.getProgress() >= 53, 20);
        // Pausing, stopping and destroying the activity removes the screen while the upload is
        // still sending.
        controller.pause().stop().destroy();
        // Waits for the upload task itself to finish. The sleep and idle then let anything it
        // posted run on the main looper.
        SpeedServerRule.runUntil(() -> fragment.task_tcp_upload_v2.getStatus() == AsyncTask.Status.FINISHED, 20);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // A new DBHelper is used because the activity has been destroyed.
        assertTrue(new DBHelper(RuntimeEnvironment.getApplication()).getAllDataEntry().isEmpty());
    }

    /** A slow link: the download comes at a line each half second for 21 s. */
    private static void serveSlowly(Socket client) {
        // try-with-resources closes the writer and the socket, and the auto-flushing println sends
        // each line at once.
        try (Socket socket = client; PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            out.println("HTTP/1.0 200 OK");
            // The line after the status holds a token and three named figures.
            out.println("token=0123456789abcdef=turtle=0.5M=rabbit=2M=car=10M");
            // 42 lines half a second apart make a transfer of about 21 s.
            for (int line = 0; line < 42; line++) {
                out.println("0123456789");
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException e) {
            // Any failure is raised on this serving thread as an AssertionError.
            throw new AssertionError(e);
        }
    }

    @Test
    public void downloadLongerThanNineteenSecondsGivesTheBusiestSecond() throws Exception {
        // Both versions' download stages at once, from 127.0.0.2:80.
        try (ServerSocket slow = new ServerSocket(80, 2, InetAddress.getByName("127.0.0.2"))) {
            // The accept loop ends when the try block closes the server socket and accept throws.
            // Each client gets its own thread, so both downloads are served at the same time.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket client = slow.accept();
                        new Thread(() -> serveSlowly(client)).start();
                    }
                } catch (IOException closed) {
                }
            }).start();
            RuntimeEnvironment.getApplication().getSharedPreferences("DATA", 0).edit()
                    .putString("SERVER", "127.0.0.2").commit();
            Main main = Robolectric.buildActivity(Main.class).setup().get();
            main.serverJson = new JSONObject();
            // Main's DownloadTask runs on its own thread through a FutureTask, so it overlaps the
            // fragment's download below, and get() then waits for its result.
            FutureTask<Boolean> oldVersion = new FutureTask<>(() -> new DownloadTask(main).doInBackground());
            new Thread(oldVersion).start();
            SpeedFragment fragment = speedFragment(start().get());
            // The fragment's download runs on the test thread against the same slow server and
            // must return "ok".
            assertEquals("ok", fragment.new TestTcpDownload_v2().doInBackground("127.0.0.2", "80"));
            assertTrue(oldVersion.get());
            // A positive downloadSpeed shows that a speed was measured from the 21 s transfer.
            assertTrue(main.downloadSpeed > 0);
        }
    }

    @Test
    public void refusedLocationPermissionExplainsOrWarns() {
        // Unlike start(), this test grants no permission, so clicking start asks for location and
        // the button stays enabled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.startTest).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        assertTrue(activity.findViewById(R.id.startTest).isEnabled());

        // The denial comes back with request code 51. No rationale is due yet, so only the toast
        // is expected.
        activity.onRequestPermissionsResult(51, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.requst_permission_denied), ShadowToast.getTextOfLatestToast());

        // Once the rationale is due, a dialog explains it, and OK asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        activity.onRequestPermissionsResult(51, asked, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.request_permission_rationale), shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A different request object than before shows that OK asked for the permission again.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
    }
}
