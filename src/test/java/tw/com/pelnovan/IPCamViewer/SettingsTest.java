/*
 * Tests the camera settings screen, engineering mode and the drone cam. Setup plays RTSP stream
 * "2" and opens CameraSettingActivity from the main screen's settings button. It pauses and stops
 * MainActivity through its controller, as happens when the settings screen covers it. backToMain
 * finishes settings and restarts and resumes the same controller, so the main screen reacts to
 * what was changed. Stream choices are checked both in CameraStandIn's settings map and in the URL
 * the main screen plays next.
 */
package tw.com.pelnovan.IPCamViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import camera.CameraStandIn;
import tw.com.pelnovan.IPCamViewer.Control.CameraSettingActivity;
import tw.com.pelnovan.IPCamViewer.DroneCam.DroneCamViewer;
import tw.com.pelnovan.IPCamViewer.Viewer.StreamPlayerFragment;
import tw.com.pelnovan.IPCamViewer.Viewer.ViewerSettingFragment;

/** Camera settings, engineering mode and the drone cam. */
public class SettingsTest extends AppTestBase {
    /**
     * A controller, not just the activity, so the test can drive MainActivity's stop and restart.
     */
    private ActivityController<MainActivity> main;
    private CameraSettingActivity settings;
    private ListView list;

    @Before
    public void openSettingsFromMainScreen() throws Exception {
        AppStart.setUpHost();
        // Setting "2" makes the first list entry read "RTSP v1", which the setup waits for.
        CameraStandIn.settings.put("Camera.Preview.RTSP.av", "2");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.layout_setting).performClick();
        // Mirrors MainActivity being covered, so the restart in backToMain follows a real stop.
        main.pause().stop();
        settings = Robolectric.buildActivity(CameraSettingActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        list = settings.findViewById(R.id.setting_list);
        // The list fills only after the settings are read from the camera, hence the wait.
        AppStart.await(() -> "Live view stream: RTSP v1".equals(list.getItemAtPosition(0)));
    }

    /** Back from the settings to the main screen. */
    private MainActivity backToMain() {
        settings.finish();
        // Restart and resume must come after finish, matching the order of returning from
        // settings.
        return main.restart().resume().get();
    }

    @Test
    public void changedStreamIsSentAndPlayedNext() throws Exception {
        shadowOf(list).performItemClick(0);
        // The first choice is MJPEG, which the camera stores as "0".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppStart.await(() -> "Live view stream: MJPEG".equals(list.getItemAtPosition(0)));
        assertEquals("0", CameraStandIn.settings.get("Camera.Preview.RTSP.av"));

        MainActivity activity = backToMain();
        // The next stream played after returning must use the MJPEG URL.
        AppStart.await(() -> shown(activity).getArguments().getString("url").endsWith("/cgi-bin/liveMJPEG"));
    }

    @Test
    public void settingThatCannotBeSentIsTold() throws Exception {
        WifiManager wifi = (WifiManager) settings.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // An empty DhcpInfo leaves no gateway to send to, so the send fails.
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        shadowOf(list).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        AppStart.await(() -> settings.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
        // The camera keeps "2" when the send fails.
        assertEquals("2", CameraStandIn.settings.get("Camera.Preview.RTSP.av"));
    }

    @Test
    public void engineeringModePlaysTheFieldsUrl() throws Exception {
        // ViewerSettingFragment shows only once the main screen is back in front.
        settings.findViewById(R.id.engineer_mode).performClick();
        ViewerSettingFragment viewerSetting = awaitShown(backToMain(), ViewerSettingFragment.class);

        EditText url = viewerSetting.getView().findViewById(R.id.stream_url);
        assertEquals("rtsp://127.0.0.1:8880/channel1", url.getText().toString());
        // Replacing the prefilled text proves the play button reads the field at click time.
        url.setText("rtsp://127.0.0.1/liveRTSP/av4");
        viewerSetting.getView().findViewById(R.id.play).performClick();
        awaitShown(main.get(), StreamPlayerFragment.class);
        awaitPlaying("rtsp://127.0.0.1/liveRTSP/av4");
    }

    @Test
    public void droneCamPlaysAndReportsToTheDrone() throws Exception {
        settings.findViewById(R.id.engineer_mode).performClick();
        ViewerSettingFragment viewerSetting = awaitShown(backToMain(), ViewerSettingFragment.class);
        viewerSetting.getView().findViewById(R.id.drone_cam).performClick();
        DroneCamViewer drone = awaitShown(main.get(), DroneCamViewer.class);
        awaitPlaying("rtsp://127.0.0.1/720P_1M");

        // The UI thread runs only once the report is sent and two samples of the next round are in,
        // so the label must still show the round that was sent, not the next round's totals.
        CameraStandIn.rateMessages.clear();
        // Polls up to 600 × 5 ms, about 3 s, for the first rate message after the clear.
        for (int i = 0; i < 600 && CameraStandIn.rateMessages.isEmpty(); i++) {
            Thread.sleep(5);
        }
        assertArrayEquals(new byte[] { 0, 0, 4, 0, 60, 0, 0, 0 }, CameraStandIn.rateMessages.get(0));
        // Gives the UI update time to be posted, then runs it, as the comment above describes.
        Thread.sleep(375);
        ShadowLooper.idleMainLooper();
        TextView rssi = drone.getView().findViewById(R.id.rssi_text);
        // The label matches setUpHost's Wi-Fi info: RSSI -60, shown as 60, and link speed 54.
        assertEquals("RSSI:60,Link_SPEED:54", rssi.getText().toString());

        drone.getView().findViewById(R.id.qos_button).performClick();
        // After the QoS button, a two-byte message whose first byte is 3 must reach CameraStandIn.
        AppStart.await(() -> CameraStandIn.rateMessages.stream().anyMatch(m -> m.length == 2 && m[0] == 3));
        main.pause();
    }
}
