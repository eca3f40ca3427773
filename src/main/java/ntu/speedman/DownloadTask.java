package ntu.speedman;

import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Download stage of Main's test, by SpeedFragment's protocol: the token line gives the token (kept
 * in serverJson) and the three class limits in Mbps (speedSamples). The speed is the busiest full
 * second after the first two, in kbps on a 1024 base, and it earns connectionQuality 0 to 3.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
    private static final int[] SPRITES = {R.drawable.old_turtle_anim, R.drawable.turtle_anim, R.drawable.rabbit_anim,
            R.drawable.rabbit_car_anim};
    private final Main main;

    public DownloadTask(Main main) {
        this.main = main;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Characters read in each second, by elapsed seconds rounded up; the server sends for
        // less than 19 s, and on a slower link what comes later counts in no second.
        int[] perSecond = new int[20];
        try (Socket socket = new Socket(SpeedFragment.server(main), 80)) {
            PrintWriter out = new PrintWriter(socket.getOutputStream());
            out.println("GET /download_speed3.php HTTP/1.0");
            out.println();
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            main.startTime = System.nanoTime();
            in.readLine();
            int shown = 0;
            for (String line; (line = in.readLine()) != null; ) {
                if (isCancelled())
                    return false;
                if (line.startsWith("token")) {
                    String[] token = line.split("=");
                    main.serverJson.put("token", token[1]);
                    for (int i = 0; i < 3; i++)
                        main.speedSamples[i] = Double.valueOf(token[3 + 2 * i].split("M")[0]);
                }
                double seconds = (System.nanoTime() - main.startTime) / 1e9;
                if ((int) Math.ceil(seconds) < perSecond.length)
                    perSecond[(int) Math.ceil(seconds)] += line.length();
                if ((int) seconds > shown)
                    publishProgress(shown = (int) seconds);
            }
            int last = (int) Math.ceil((System.nanoTime() - main.startTime) / 1e9);
            int max = 0;
            for (int i = 2; i < last && i < perSecond.length; i++)
                max = Math.max(max, perSecond[i]);
            main.maxSpeed = max * 8.0 / 1024.0;
            main.downloadSpeed = Main.roundTwoDecimals(main.maxSpeed);
            main.connectionQuality = 0;
            for (int i = 0; i < 3; i++)
                if (main.downloadSpeed / 1024.0 >= main.speedSamples[i])
                    main.connectionQuality = i + 1;
            Log.d("Main", "Download : " + main.downloadSpeed + " kbps, quality " + main.connectionQuality);
        } catch (IOException | JSONException | RuntimeException e) {
            Log.d("Main", "Download : " + e);
            return false;
        }
        return !isCancelled();
    }

    @Override
    protected void onProgressUpdate(Integer... seconds) {
        // The bar runs from 23 to 43 over the first 8 s.
        main.progressBar.setProgress(23 + Math.min(20, seconds[0] * 20 / 8));
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (!TimeoutRunnable.stageEnded(main, result))
            return;
        main.progressBar.setProgress(45);
        main.needleImage.setBackgroundResource(SPRITES[main.connectionQuality]);
        ((AnimationDrawable) main.needleImage.getBackground()).start();
        main.uploadTask = new UploadTask(main);
        main.uploadTask.execute();
        Main.scheduleUploadTimeout(main);
    }
}
