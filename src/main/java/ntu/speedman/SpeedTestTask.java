/*
 * First stage of the test, run in the background. It fills a fresh resultJson with the device's
 * address, the Wi-Fi name or "0", the network type and the last signal dBm. On success
 * onPostExecute starts PingTask and its watchdog. On failure stageEnded runs the current watchdog
 * at once, which stops the test and tells the user.
 */
package ntu.speedman;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * First stage of Main's test: the phone's network into resultJson (ip, wifi_on as the Wi-Fi name
 * or "0", network_type, sip_download), then the ping stage.
 */
public class SpeedTestTask extends AsyncTask<Void, Void, Boolean> {
    private final Main main;

    public SpeedTestTask(Main main) {
        this.main = main;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Fresh objects each run, so values from a previous test never reach this one's query.
        main.resultJson = new JSONObject();
        main.serverJson = new JSONObject();
        main.wifiManager = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        main.wifiInfo = main.wifiManager.getConnectionInfo();
        try {
            String ip = "127.0.0.1";
            // A network id of -1 means no Wi-Fi network is joined, so the address comes from the
            // interfaces instead.
            if (main.wifiInfo != null && main.wifiInfo.getNetworkId() != -1) {
                // The lowest 8 bits hold the address's first byte.
                int address = main.wifiInfo.getIpAddress();
                // >> keeps the sign, so each part is masked with 0xff; without the mask a top byte
                // above 127 would print negative.
                ip = String.format("%d.%d.%d.%d", address & 0xff, address >> 8 & 0xff, address >> 16 & 0xff,
                        address >> 24 & 0xff);
                main.resultJson.put("wifi_on", main.wifiInfo.getSSID());
            } else {
                // Every interface is scanned, and the last non-loopback IPv4 address found wins.
                // If none is found, the address stays 127.0.0.1.
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                        if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                            ip = address.getHostAddress();
                main.resultJson.put("wifi_on", "0");
            }
            main.resultJson.put("ip", ip);
            try {
                main.resultJson.put("network_type", main.telephony.getNetworkType());
            } catch (SecurityException e) {
                // Without READ_PHONE_STATE the type is unknown, as saveResult reads -1.
                main.resultJson.put("network_type", -1);
            }
            // SignalStrengthListener sets this value, so it is whatever reading came last before
            // the test.
            main.resultJson.put("sip_download", main.lastSignalDbm);
        } catch (JSONException | SocketException e) {
            Log.d("Main", "SpeedTestTask : " + e);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // On failure stageEnded has already run the watchdog, so the next stage must not start.
        if (!TimeoutRunnable.stageEnded(main, result))
            return;
        main.pingTask = new PingTask(main);
        main.pingTask.execute();
        // Both calls run on the UI thread, and PingTask's onPostExecute runs there too, so the
        // watchdog is always scheduled before the ping stage can end and remove it.
        Main.schedulePingTimeout(main);
    }
}
