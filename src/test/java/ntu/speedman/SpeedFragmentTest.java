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
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeedFragmentTest {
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
        SpeedServerRule.runUntil(() -> activity.findViewById(R.id.startTest).isEnabled(), 40);
    }

    private static String summary() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.finish_text)).getText().toString();
    }

    @Test
    public void startRunsTheWholeTestStoresAndShowsTheResult() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.startTest).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0174);
        fix.setLongitude(121.5405);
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
        assertEquals(Float.toString(record.ping), text(activity, R.id.ping));
        assertEquals(Double.toString(Math.round(record.download / 1024 * 100) / 100.0),
                text(activity, R.id.download_speed));
        assertEquals("Mbps", text(activity, R.id.upload_unit));
        ListView history = activity.findViewById(R.id.list);
        assertEquals(1, history.getAdapter().getCount());

        // Recreated with kBps chosen, the fragment shows the saved result divided by 8.
        activity.getSharedPreferences("DATA", 0).edit().putInt("SPEED_UNIT", R.id.unit_second).commit();
        MainActivity recreated = controller.recreate().get();
        assertEquals("kBps", text(recreated, R.id.download_unit));
        assertEquals(Double.toString(Math.round(record.upload / 8 * 100) / 100.0),
                text(recreated, R.id.upload_speed));
        assertEquals(Float.toString(record.ping), text(recreated, R.id.ping));
    }

    @Test
    public void cellularResultIsLabelledByNetworkTypeAndSlowSpeedIsVeryPoor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), cellular);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setCellLocation(new GsmCellLocation());
        // 8 Mbps is under the first limit of a server that asks 20 Mbps for a turtle.
        server.restart(20, 30, 40);
        MainActivity activity = start().get();
        runTest(activity);

        DataEntry record = activity.db.getAllDataEntry().get(0);
        assertEquals("LTE", record.networkType);
        assertEquals(activity.getString(R.string.verybadconnection), summary());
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
    }

    @Test
    public void stageWatchdogOffersRetryAndCancel() throws Exception {
        MainActivity activity = start().get();
        ProgressBar progress = activity.findViewById(R.id.progressBar01);
        activity.findViewById(R.id.startTest).performClick();
        // The download is running (bar at 20 or more) when its 60 s watchdog runs out.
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
        assertFalse(activity.findViewById(R.id.startTest).isEnabled());

        uploadTimeout.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.startTest).isEnabled());
        assertTrue(activity.db.getAllDataEntry().isEmpty());
    }

    @Test
    public void refusedLocationPermissionExplainsOrWarns() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.startTest).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        assertTrue(activity.findViewById(R.id.startTest).isEnabled());

        activity.onRequestPermissionsResult(51, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.requst_permission_denied), ShadowToast.getTextOfLatestToast());

        // Once the rationale is due, a dialog explains it, and OK asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        activity.onRequestPermissionsResult(51, asked, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.request_permission_rationale), shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
    }
}
