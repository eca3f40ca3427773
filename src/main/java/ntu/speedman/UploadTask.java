/*
 * Last stage of the test. It sends filler bytes to the server until the server closes the
 * connection, then switches to the result watchdog through publishProgress. Next it sends the
 * collected values in the upload_speed.php query and parses the reply into uploadSpeed and
 * serverJson. If not cancelled, it saves the record with Main.saveResult. SpeedMonitor moves the
 * progress bar from 50 while bytes are sent and is cancelled in both onProgressUpdate and
 * onPostExecute.
 */
package ntu.speedman;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Upload stage of Main's test, by SpeedFragment's protocol: the token to port 443, one byte back,
 * then filler until the server closes. Then the upload_speed.php query gives the measured upload
 * (KB/s, kept in kbps) and the public address into serverJson, and saveResult stores the record.
 */
public class UploadTask extends AsyncTask<Void, Void, Boolean> {
    private final Main main;

    public UploadTask(Main main) {
        this.main = main;
    }

    @Override
    protected void onPreExecute() {
        // The first tick comes after 1 s, then every 500 ms; ten ticks of 3 take the bar from 50
        // to 80.
        main.progressBar.setProgress(50);
        main.speedMonitor = new SpeedMonitor(main);
        main.speedMonitor.timer.schedule(main.speedMonitor, 1000, 500);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String server = SpeedFragment.server(main);
        try {
            // DownloadTask put the token here; if it is missing, JSONException ends the stage as
            // failed.
            String token = main.serverJson.getString("token");
            Socket socket = new Socket(server, 443);
            try {
                OutputStream out = socket.getOutputStream();
                out.write(token.getBytes());
                // The server's single byte marks the start of the timed upload.
                socket.getInputStream().read();
                byte[] filler = new byte[1024];
                Arrays.fill(filler, (byte) '1');
                // The loop ends only on cancellation or when a write throws, which is how the
                // server's close is seen.
                while (!isCancelled())
                    out.write(filler);
            } catch (IOException closedByServer) {
                // A close by the server is the normal end of the upload, not a failure.
                Log.d("Main", "Upload : " + closedByServer);
            } finally {
                socket.close();
            }
            // A cancelled run must not go on to the query or save a record.
            if (isCancelled())
                return false;
            // Runs onProgressUpdate on the UI thread, which swaps the download-era watchdog for
            // the result watchdog before the query begins.
            publishProgress();

            boolean located = main.locationListener.mHaveLocation;
            // Without a fix both coordinates are -1, the value DataEntry and the map treat as
            // unlocated.
            main.resultJson.put("latitude", located ? main.locationListener.myLatitude : -1);
            main.resultJson.put("longitude", located ? main.locationListener.myLongitude : -1);
            // The download speed is sent as kbps divided by 8; for example 2048.0 kbps is sent as
            // 256.0.
            URL url = new URL("http://" + server + ":80/upload_speed.php?t=" + encode(token)
                    + "&ips=" + encode(main.resultJson.getString("ip"))
                    + "&la=" + encode(main.resultJson.getString("latitude"))
                    + "&lo=" + encode(main.resultJson.getString("longitude"))
                    + "&wo=" + encode(main.resultJson.getString("wifi_on"))
                    + "&nt=" + encode(main.resultJson.getString("network_type"))
                    + "&gp=" + encode(main.resultJson.getString("sip_download"))
                    + "&ds=" + encode(Double.toString(main.downloadSpeed / 8.0))
                    + "&pi=" + encode(Float.toString(main.ping)));
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // Only lines starting with "upload" are parsed; responseText keeps the last
                    // such line.
                    if (!line.startsWith("upload"))
                        continue;
                    main.responseText = line;
                    for (String part : line.split("<br>")) {
                        String[] pair = part.split("=");
                        // A part such as "upload=12.5" gives 12.5 KB/s, stored as 100.0 kbps.
                        if (part.startsWith("upload"))
                            main.uploadSpeed = Main.roundTwoDecimals(Double.parseDouble(pair[1]) * 8.0);
                        else if (part.startsWith("public ip"))
                            main.serverJson.put("ipS", pair[1]);
                    }
                }
            }
            // If no upload line came back, the uploadSpeed already held is stored here unchanged.
            main.serverJson.put("http_upload", main.uploadSpeed);
        } catch (IOException | JSONException e) {
            Log.d("Main", "Upload : " + e);
            return false;
        }
        if (isCancelled())
            return false;
        // Runs on the background thread; the UI is updated later through UiHandler's message 106.
        Main.saveResult(main);
        return true;
    }

    /**
     * URLEncoder's String charset overload can throw UnsupportedEncodingException, an IOException,
     * so the caller's catch handles it.
     */
    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /** The upload is over: the query runs under the result watchdog. */
    @Override
    protected void onProgressUpdate(Void... values) {
        // The sending phase is over, so the timer stops and the bar jumps to 90.
        main.speedMonitor.cancel();
        main.progressBar.setProgress(90);
        main.timerHandler.removeCallbacks(main.timerRunnable);
        Main.scheduleResultTimeout(main);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Cancelled again in case publishProgress was never reached, as on a failed token lookup.
        main.speedMonitor.cancel();
        if (TimeoutRunnable.stageEnded(main, result))
            main.testRunning = false;
    }
}
