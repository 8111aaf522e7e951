/*
 * Camera stand-in. The Wi-Fi camera is a device, so it is not rebuilt: this plain stand-in, on the
 * JDK alone, speaks the camera's protocol on 127.0.0.1 for the app's runs and tests. HTTP on port 80:
 * /cgi-bin/Config.cgi keeps its settings and clock, lists, serves and deletes the files of its own
 * folder (real JPEG pictures and one MJPEG video, made when it starts); /cgi-bin/liveMJPEG streams
 * JPEG frames, each drawn anew. TCP port 10505: the drone's rate control, each message kept and
 * printed.
 */
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Serves a fake camera once start() has run. start builds a temporary DCIM folder holding three
 * JPEG frames and a twenty-frame MJPEG file, seeds one preview setting, and then opens the HTTP
 * server and a rate-control listener on daemon threads, so neither keeps the JVM alive. Every HTTP
 * request goes through handle, which sends Config.cgi queries to config, the live path to stream,
 * and any other path to the matching file under folder or a 404. The static settings map,
 * rateMessages list and folder are shared by all handler threads and by tests that read them, and
 * the concurrent collections let those threads write while a test reads. Config replies begin with
 * a status line, 0 OK or 1 ERROR, and a get of a property that was never set answers ERROR.
 */
public final class CameraStandIn {
    public static final String HOST = "127.0.0.1";
    private static final String OK = "0\nOK\n";
    private static final String ERROR = "1\nERROR\n";
    /** The camera's settings by property; TimeSettings holds its clock as last set. */
    public static final Map<String, String> settings = new ConcurrentHashMap<>();
    /** Every message that reached the rate-control port, in order. */
    public static final List<byte[]> rateMessages = new CopyOnWriteArrayList<>();
    /** The camera's storage; its files are served under their path below it. */
    public static File folder;
    private static boolean started;

    /** Starts the camera once in this JVM; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        folder = Files.createTempDirectory("camera").toFile();
        File dcim = new File(folder, "DCIM");
        dcim.mkdirs();
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        for (int i = 0; i < 20; i++) {
            byte[] jpeg = frame(i * 5);
            if (i < 3) {
                Files.write(new File(dcim, "IMG000" + (i + 1) + ".JPG").toPath(), jpeg);
            }
            video.write(jpeg);
        }
        Files.write(new File(dcim, "VID0001.MJPG").toPath(), video.toByteArray());
        settings.put("Camera.Preview.RTSP.av", "0");

        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, 80), 16);
        http.createContext("/", CameraStandIn::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "camera-http")));
        http.start();

        ServerSocket rate = new ServerSocket(10505, 16, InetAddress.getByName(HOST));
        daemon(() -> {
            while (true) {
                try (Socket socket = rate.accept()) {
                    byte[] message = readAll(socket.getInputStream());
                    rateMessages.add(message);
                    System.out.println("camera rate control got " + Arrays.toString(message));
                } catch (IOException e) {
                    return;
                }
            }
        }, "camera-rate").start();
        started = true;
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    /** Frame n: a colour that turns with n and a disc that moves across it, as a real JPEG. */
    static byte[] frame(int n) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((n % 100) / 100f, 0.6f, 0.8f));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.fillOval((n * 8) % 280, 100, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path);
        if (path.equals("/cgi-bin/Config.cgi")) {
            send(exchange, 200, config(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/cgi-bin/liveMJPEG")) {
            stream(exchange);
        } else if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String config(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String action = params.get("action");
        String property = params.get("property");
        String value = params.get("value");
        if (property == null) {
            return ERROR;
        }
        if ("get".equals(action) && settings.containsKey(property)) {
            return OK + property + "=" + settings.get(property) + "\n";
        }
        if ("set".equals(action) && value != null) {
            if (property.equals("TimeSettings")) {
                try {
                    new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss$").parse(value);
                } catch (ParseException e) {
                    return ERROR;
                }
            }
            settings.put(property, value);
            return OK;
        }
        if ("dir".equals(action)) {
            File[] files = new File(folder, property).listFiles();
            files = files == null ? new File[0] : files;
            Arrays.sort(files);
            StringBuilder reply = new StringBuilder(OK).append("Camera.File.Amount=").append(files.length).append('\n');
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (File file : files) {
                reply.append("Camera.File=/").append(property).append('/').append(file.getName()).append(',')
                        .append(file.length()).append(',').append(time.format(new Date(file.lastModified()))).append('\n');
            }
            return reply.toString();
        }
        if ("del".equals(action) && new File(folder, property).delete()) {
            return OK;
        }
        return ERROR;
    }

    /** Sends a new frame about ten times a second until the client closes. */
    private static void stream(HttpExchange exchange) {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            for (int n = 0; ; n++) {
                byte[] jpeg = frame(n);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The client closed the stream.
        }
    }
}
