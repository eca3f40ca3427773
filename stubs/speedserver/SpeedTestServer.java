/*
 * Stand-in for the speed-test server, run on this machine (127.0.0.1 unless told otherwise). It
 * speaks the protocol that the app's clients fix and really measures:
 *   port 80, GET /download_speed3.php: a status line, the token line
 *     token=<token>=turtle=<limit0>M=rabbit=<limit1>M=car=<limit2>M (class limits in Mbps),
 *     then 1 KB payload lines at the send rate for a few seconds, then close;
 *   port 443: reads the token, answers one byte, then reads for a few seconds and times the bytes
 *     that arrived before closing;
 *   port 80, GET /upload_speed.php?t=<token>&...: upload=<KB/s of that token's upload><br>public
 *     ip=<the caller's address>.
 * Run: java -cp target/classes speedserver.SpeedTestServer [limit0 limit1 limit2 [rate KB/s]]
 */
package speedserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SpeedTestServer {
    static final int TOKEN_LENGTH = 16;
    static final int LINE = 1024;
    static final long SECONDS = 4;

    private final double[] limits;
    private final int rateKBps;
    /** Tokens handed out by a download and not yet used by an upload, and each upload's KB/s. */
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final Map<String, Double> uploads = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket http, upload;
    private Thread httpAcceptor, uploadAcceptor;

    /** limits: the three class limits in Mbps; rateKBps: the download's send rate. */
    public SpeedTestServer(double[] limits, int rateKBps) {
        this.limits = limits;
        this.rateKBps = rateKBps;
    }

    public void start(String host) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        http = new ServerSocket(80, 50, address);
        upload = new ServerSocket(443, 50, address);
        httpAcceptor = accept(http, true);
        uploadAcceptor = accept(upload, false);
    }

    /** Returns once both ports are free again. */
    public void stop() throws IOException, InterruptedException {
        http.close();
        upload.close();
        httpAcceptor.join();
        uploadAcceptor.join();
    }

    private Thread accept(final ServerSocket server, final boolean isHttp) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> serve(socket, isHttp));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return acceptor;
    }

    private void serve(Socket socket, boolean isHttp) {
        try (Socket s = socket) {
            if (isHttp)
                serveHttp(s);
            else
                measureUpload(s);
        } catch (IOException | InterruptedException e) {
            System.err.println("SpeedTestServer: " + e);
        }
    }

    private void serveHttp(Socket socket) throws IOException, InterruptedException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String request = in.readLine();
        for (String header = request; header != null && !header.isEmpty(); )
            header = in.readLine();
        OutputStream out = socket.getOutputStream();
        String path = request == null ? "" : request.split(" ")[1];
        if (path.startsWith("/download_speed3.php")) {
            sendDownload(out);
        } else if (path.startsWith("/upload_speed.php")) {
            String token = query(path, "t");
            Double rate = token == null ? null : uploads.get(token);
            write(out, "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\nupload="
                    + String.format(Locale.ROOT, "%.2f", rate == null ? 0.0 : rate)
                    + "<br>public ip=" + socket.getInetAddress().getHostAddress() + "\r\n");
        } else {
            write(out, "HTTP/1.0 404 Not Found\r\n\r\n");
        }
    }

    private void sendDownload(OutputStream out) throws IOException, InterruptedException {
        byte[] token = new byte[TOKEN_LENGTH / 2];
        random.nextBytes(token);
        StringBuilder hex = new StringBuilder();
        for (byte b : token)
            hex.append(String.format("%02x", b));
        issued.add(hex.toString());
        write(out, "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\ntoken=" + hex + "=turtle=" + limits[0]
                + "M=rabbit=" + limits[1] + "M=car=" + limits[2] + "M\n");
        byte[] line = new byte[LINE];
        Arrays.fill(line, (byte) '0');
        line[LINE - 1] = '\n';
        long start = System.nanoTime();
        long sent = 0;
        while (System.nanoTime() - start < SECONDS * 1_000_000_000L) {
            out.write(line);
            sent += LINE;
            // Sleeps while ahead of the send rate.
            long due = sent * 1_000_000_000L / (rateKBps * 1024L);
            long ahead = due - (System.nanoTime() - start);
            if (ahead > 0)
                Thread.sleep(ahead / 1_000_000, (int) (ahead % 1_000_000));
        }
        out.flush();
    }

    private void measureUpload(Socket socket) throws IOException, InterruptedException {
        InputStream in = socket.getInputStream();
        byte[] token = in.readNBytes(TOKEN_LENGTH);
        String key = new String(token, StandardCharsets.ISO_8859_1);
        if (!issued.remove(key))
            return;
        OutputStream out = socket.getOutputStream();
        out.write('1');
        out.flush();
        socket.setSoTimeout(500);
        byte[] buffer = new byte[LINE];
        long start = System.nanoTime();
        long received = 0;
        long elapsed;
        while ((elapsed = System.nanoTime() - start) < SECONDS * 1_000_000_000L) {
            try {
                int n = in.read(buffer);
                if (n < 0)
                    break;
                received += n;
            } catch (SocketTimeoutException idle) {
                continue;
            }
            // Reads no faster than the send rate, so the client's writes are paced alike.
            long due = received * 1_000_000_000L / (rateKBps * 1024L);
            if (due > elapsed)
                Thread.sleep((due - elapsed) / 1_000_000);
        }
        uploads.put(key, received / 1024.0 / (elapsed / 1e9));
    }

    private static String query(String path, String name) {
        int start = path.indexOf('?');
        if (start < 0)
            return null;
        for (String pair : path.substring(start + 1).split("&"))
            if (pair.startsWith(name + "="))
                return pair.substring(name.length() + 1);
        return null;
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        double[] limits = {0.5, 2, 10};
        for (int i = 0; i < 3 && i < args.length; i++)
            limits[i] = Double.parseDouble(args[i]);
        int rate = args.length > 3 ? Integer.parseInt(args[3]) : 1024;
        new SpeedTestServer(limits, rate).start("127.0.0.1");
        System.out.println("SpeedTestServer on 127.0.0.1 ports 80 and 443, limits " + Arrays.toString(limits)
                + " Mbps, " + rate + " KB/s");
        Thread.currentThread().join();
    }
}
