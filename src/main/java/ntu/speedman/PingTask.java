package ntu.speedman;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Ping stage of Main's test: one ping to the server sets Main.ping from its "time=" word, then the
 * download stage starts. A failed ping keeps the earlier value.
 */
public class PingTask extends AsyncTask<Void, Void, Void> {
    private final Main main;

    public PingTask(Main main) {
        this.main = main;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Process process = new ProcessBuilder("/system/bin/ping", "-c", "1", SpeedFragment.server(main))
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; )
                    for (String word : line.split(" "))
                        if (word.startsWith("time="))
                            main.ping = Float.parseFloat(word.substring(5));
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            Log.d("Main", "Ping : " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        TimeoutRunnable.stageEnded(main, true);
        main.downloadTask = new DownloadTask(main);
        main.downloadTask.execute();
        Main.scheduleDownloadTimeout(main);
    }
}
