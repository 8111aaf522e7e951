/*
 * Tests the live view on the main screen. liveView is the usual entry: it runs the host setup,
 * writes the camera's stream setting before MainActivity starts, and waits for the
 * StreamPlayerFragment. Setting "0" gives MJPEG frames that VideoViewer decodes, which snapshot
 * and recording need; "2" plays RTSP through MediaPlayer. CameraUIConfig.uiType and
 * CameraStandIn.settings are static and shared across tests, so each test sets what it relies on
 * and uiType is reset afterwards.
 */
package tw.com.pelnovan.IPCamViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import camera.CameraStandIn;
import tw.com.pelnovan.IPCamViewer.VideoView.VideoViewer;
import tw.com.pelnovan.IPCamViewer.Viewer.StreamPlayerFragment;

/** Live view, no camera, Wi-Fi changes, snapshot and recording. */
public class LiveViewTest extends AppTestBase {

    @After
    public void restoreUiType() {
        // uiType is static, so a test that changes it would otherwise leak into the next one.
        CameraUIConfig.uiType = CameraUIConfig.cdvView;
    }

    private StreamPlayerFragment liveView(String streamSetting) throws Exception {
        AppStart.setUpHost();
        // Written before the activity starts so the app reads it while starting up.
        CameraStandIn.settings.put("Camera.Preview.RTSP.av", streamSetting);
        return awaitShown(Robolectric.setupActivity(MainActivity.class), StreamPlayerFragment.class);
    }

    private static String url(Fragment fragment) {
        // The stream URL is read from the fragment's "url" argument rather than from the player.
        return fragment.getArguments().getString("url");
    }

    /** The one file of the app folder whose name ends so. */
    private static File appFile(String end) {
        File[] files = MainActivity.getAppDir().listFiles((dir, name) -> name.endsWith(end));
        // Exactly one match is required, so the file found is the one this test made.
        assertEquals(1, files.length);
        return files[0];
    }

    private void assertClockSetToday() throws Exception {
        // Year, month and day each followed by '$'. Only the prefix is compared, so the time part
        // does not matter.
        String today = new SimpleDateFormat("yyyy$MM$dd$").format(new Date());
        // getOrDefault keeps a missing key from throwing; the wait just goes on.
        AppStart.await(() -> CameraStandIn.settings.getOrDefault("TimeSettings", "").startsWith(today));
    }

    @Test
    public void cameraChosenStreamPlays() throws Exception {
        // Removed first so the later check proves this start did not write it.
        CameraStandIn.settings.remove("TimeSettings");
        liveView("2");

        awaitPlaying("rtsp://127.0.0.1/liveRTSP/v1");
        assertFalse(CameraStandIn.settings.containsKey("TimeSettings"));
    }

    @Test
    public void unlistedStreamFallsBackToMjpeg() throws Exception {
        // "7" matches no listed stream, so the URL switches to HTTP MJPEG.
        assertEquals("http://127.0.0.1/cgi-bin/liveMJPEG", url(liveView("7")));
    }

    @Test
    public void noGatewayAndNoCameraIpShowsTheDhcpError() throws Exception {
        AppStart.setUpHost();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // An empty DhcpInfo has gateway 0, so no gateway address is available.
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        AppStart.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_DHCP_error), shadowOf(dialog).getTitle());
    }

    @Test
    public void fixedChannelPlaysAndSetsTheClock() throws Exception {
        // With uiType 1, the fixed port-8880 channel is used whatever the stream setting says.
        CameraUIConfig.uiType = 1;
        CameraStandIn.settings.remove("TimeSettings");
        StreamPlayerFragment player = liveView("2");

        assertEquals("rtsp://127.0.0.1:8880/channel1", url(player));
        awaitPlaying("rtsp://127.0.0.1:8880/channel1");
        assertClockSetToday();
    }

    @Test
    public void noCameraWifiShowsTheErrorPage() throws Exception {
        // setUpHost is skipped, so no camera Wi-Fi is connected.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        awaitShown(main, CameraConnectErrorFragment.class);
    }

    @Test
    public void wifiChangesShowTheErrorPageOrSetTheClock() throws Exception {
        MainActivity main = (MainActivity) liveView("2").getActivity();
        // Removed after the live view is up, so only the reconnect below can set the clock.
        CameraStandIn.settings.remove("TimeSettings");
        // The same intent is reused; the second putExtra replaces the network info.
        Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // The type value 1 is ConnectivityManager.TYPE_WIFI.
        main.sendBroadcast(state.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, 1, 0, true, NetworkInfo.State.DISCONNECTED)));
        awaitShown(main, CameraConnectErrorFragment.class);

        main.sendBroadcast(state.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)));
        assertClockSetToday();
    }

    @Test
    public void snapshotSavesTheCurrentFrame() throws Exception {
        StreamPlayerFragment player = liveView("0");
        VideoViewer viewer = player.getView().findViewById(R.id.player_view);
        // Waits until at least one MJPEG frame has been decoded.
        AppStart.await(() -> viewer.getLastFrame() != null);

        player.getActivity().findViewById(R.id.layout_image).performClick();

        File snapshot = appFile(".jpg");
        assertNotNull(BitmapFactory.decodeFile(snapshot.getPath()));
        // The provider is the LegacyMediaStore that setUpHost registered.
        AppStart.LegacyMediaStore store = (AppStart.LegacyMediaStore) ShadowContentResolver.getProvider(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The media store receives the snapshot's full path in its DATA column.
        assertEquals(snapshot.getPath(), store.rows.get(0).getAsString(MediaStore.Images.Media.DATA));
        // The app must close the cursor from its lookup query.
        assertTrue(store.cursors.get(0).isClosed());
    }

    @Test
    public void snapshotWithoutFrameSaysSo() throws Exception {
        // Stream "2" plays through MediaPlayer, so VideoViewer never has a frame.
        StreamPlayerFragment player = liveView("2");

        player.getActivity().findViewById(R.id.layout_image).performClick();

        assertEquals(player.getString(R.string.no_frame), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingWritesFramesUntilStopped() throws Exception {
        StreamPlayerFragment player = liveView("0");
        MainActivity main = (MainActivity) player.getActivity();

        main.findViewById(R.id.layout_video).performClick();
        assertTrue(main.getVideoMode());
        File recording = appFile(".mjpeg");
        // The file exists as soon as recording starts but fills only once frames arrive.
        AppStart.await(() -> recording.length() > 0);
        long size = recording.length();
        // Growing past the first size shows frames keep being appended, not written once.
        AppStart.await(() -> recording.length() > size);

        main.findViewById(R.id.layout_image).performClick();
        // A snapshot is refused while recording, with a toast naming video mode.
        assertEquals(main.getString(R.string.current_video_model), ShadowToast.getTextOfLatestToast());

        player.getView().findViewById(R.id.stop_record).performClick();
        assertFalse(main.getVideoMode());
        // After stop, the length must stay the same over the next 500 ms.
        long stopped = recording.length();
        Thread.sleep(500);
        assertEquals(stopped, recording.length());
        byte[] bytes = Files.readAllBytes(recording.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the recording begins with a whole frame.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
    }
}
