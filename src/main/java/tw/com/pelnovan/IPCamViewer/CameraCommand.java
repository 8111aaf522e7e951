/*
 * Builds and sends the camera's commands. getCameraIp finds the camera's address, either from the
 * Wi-Fi DHCP gateway or, when the phone is the hotspot, from the ARP table. commandUrl puts that
 * address into a Config.cgi URL, and each command helper only fills in the query. sendRequest is a
 * blocking GET, so callers run it off the UI thread through AsyncTasks. sendCommand keeps only
 * replies that begin with "0". Every URL helper gives null when no address is found, and
 * sendCommand then returns null without any network call.
 */
package tw.com.pelnovan.IPCamViewer;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The camera's commands: HTTP requests to /cgi-bin/Config.cgi at the camera's address. Each reply
 * is text lines, "0" and "OK" on success or "1" and "ERROR", then key=value lines.
 */
public class CameraCommand {

    /**
     * Reads the Wi-Fi service through the application's context, so MyApplication.onCreate must
     * have set instance before any command is built.
     */
    private static WifiManager getWifiManager() {
        return (WifiManager) MyApplication.instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The camera is the Wi-Fi gateway. Without one, while the phone is the hotspot, the camera is
     * its client: the first address in the ARP table. Else null.
     */
    public static String getCameraIp() {
        DhcpInfo dhcp = getWifiManager().getDhcpInfo();
        // A gateway of 0 means DHCP gave none, as when the phone itself is the hotspot, so the
        // code falls through to the ARP table.
        if (dhcp != null && dhcp.gateway != 0) {
            return MainActivity.intToIp(dhcp.gateway);
        }

        if (isAPEnable()) {
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
                // The first line holds the column names.
                reader.readLine();
                String line = reader.readLine();
                if (line != null) {
                    return line.split("\\s+")[0];
                }
            } catch (IOException e) {
                LogUtil.d("ARP table: " + e);
            }
        }
        return null;
    }

    /**
     * Whether the phone's Wi-Fi hotspot is on. The method is hidden, so it is asked by reflection;
     * false when it can't be asked.
     */
    public static boolean isAPEnable() {
        try {
            // Any failure lands in the catch and counts as off: the method missing, access
            // refused, or a null result failing to unbox.
            return (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(getWifiManager());
        } catch (Exception e) {
            return false;
        }
    }

    private static URL commandUrl(String query) {
        String ip = getCameraIp();
        if (ip == null) {
            return null;
        }

        try {
            return new URL("http://" + ip + "/cgi-bin/Config.cgi?" + query);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static URL commandGetUrl(String property) {
        return commandUrl("action=get&property=" + property);
    }

    public static URL commandSetUrl(String property, String value) {
        return commandUrl("action=set&property=" + property + "&value=" + value);
    }

    /**
     * Sets the camera's clock to now, as year$month$day$hour$minute$second$.
     */
    public static URL commandCameraTimeSettingsUrl() {
        // Locale.US keeps the digits ASCII, and every field but the year is two digits, so hour 9
        // becomes "09$"; each '$' is a literal separator.
        String time = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss$", Locale.US).format(new Date());
        return commandSetUrl("TimeSettings", time);
    }

    public static URL commandQueryAV1Url() {
        return commandGetUrl("Camera.Preview.RTSP.av");
    }

    public static URL commandListFileUrl(String folder) {
        return commandUrl("action=dir&property=" + folder);
    }

    public static URL commandDeleteFileUrl(String path) {
        return commandUrl("action=del&property=" + path);
    }

    /**
     * A GET; the reply's text, or null on any failure.
     */
    public static String sendRequest(URL url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // With both limits at 5 s, a camera that doesn't answer or stops sending fails within
            // about that time instead of blocking the background thread indefinitely.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // Reads until the camera closes the stream, and decodes as UTF-8 only after the last
            // byte, so a multi-byte character is never split across two buffers.
            while ((len = in.read(buf)) != -1) {
                reply.write(buf, 0, len);
            }
            in.close();
            return reply.toString("UTF-8");
        } catch (IOException e) {
            LogUtil.d(url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                // disconnect in finally releases the connection whether the read succeeded or
                // failed.
                connection.disconnect();
            }
        }
    }

    /**
     * The reply of a command that the camera carried out ("0" and "OK"); null when there is no
     * camera address, no reply or an error.
     */
    public static String sendCommand(URL url) {
        String reply = (url == null) ? null : sendRequest(url);
        // Only the first character is checked, so "0\nOK\n..." passes and "1\nERROR" gives null.
        return (reply != null && reply.startsWith("0")) ? reply : null;
    }

    /**
     * Runs one sendRequest on a background thread and uses only params[0]; the raw reply reaches
     * onPostExecute without the "0" check of sendCommand.
     */
    public static class SendRequest extends AsyncTask<URL, Integer, String> {

        @Override
        protected String doInBackground(URL... params) {
            return sendRequest(params[0]);
        }
    }
}
