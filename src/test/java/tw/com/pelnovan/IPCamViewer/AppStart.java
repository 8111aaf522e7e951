/*
 * Runs the whole app start in Robolectric and leaves a record of it: the printed screen texts and
 * a PNG of the decor view. setUpHost is also the shared host setup for the other test classes. It
 * starts CameraStandIn, fakes the camera's Wi-Fi and DHCP, registers the RTSP sources with the
 * shadow player, and swaps in LegacyMediaStore. await is the common polling helper: it alternates
 * a real-time sleep with idling the main looper, so background threads and posted UI work both
 * make progress.
 */
package tw.com.pelnovan.IPCamViewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import camera.CameraStandIn;

/**
 * The app's start in its host, Robolectric: the host's part, then Splash into MainActivity's live
 * view; prints the texts on the screen and writes target/screen.png.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * The host's part: the camera stand-in runs, the camera's Wi-Fi is joined with DHCP gateway
     * 127.0.0.1, the shadow MediaPlayer knows the camera's RTSP streams, and the media store takes
     * the file paths that an app of target SDK 23 gives it.
     */
    public static void setUpHost() throws Exception {
        // Started first, so the camera answers by the time any activity reads its settings.
        CameraStandIn.start();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setRssi(-60);
        shadowOf(info).setLinkSpeed(54);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps an IPv4 address with the first octet in the lowest byte. The low byte
        // 0x7F is 127 and the high byte 0x01 is 1, so this reads 127.0.0.1.
        dhcp.gateway = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);

        for (String stream : new String[] { "/liveRTSP/av1", "/liveRTSP/v1", "/liveRTSP/av2", "/liveRTSP/av4",
                ":8880/channel1", "/720P_1M" }) {
            // Each source is registered with a 60000 ms duration, so the shadow player can prepare
            // and start it. A URL not in this list is unknown to the shadow player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtsp://" + CameraStandIn.HOST + stream),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Replaces whatever provider answers MediaStore.AUTHORITY, so the app's inserts and
        // queries land in this LegacyMediaStore.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
    }

    /**
     * The phone's media store as a legacy app sees it: Robolectric's own refuses _data, as it does
     * for apps of target SDK 29 and later.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * The inserted values in order. The row at index i has id i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();
        /**
         * Every cursor handed out, kept so a test can check the app closed it.
         */
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /** The ids of the rows with the title and display name of the selection's arguments. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the _ID column is returned; the projection, selection string and sort order are
            // ignored.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID });
            for (int i = 0; i < rows.size(); i++) {
                // args must hold at least two entries: args[0] is matched to TITLE and args[1] to
                // DISPLAY_NAME. Rows lacking either value never match.
                if (args[0].equals(rows.get(i).getAsString(MediaStore.Images.Media.TITLE))
                        && args[1].equals(rows.get(i).getAsString(MediaStore.Images.Media.DISPLAY_NAME))) {
                    // Reports index + 1, the same id insert returned. The first row inserted sits
                    // at index 0 and was given id 1.
                    cursor.addRow(new Object[] { i + 1 });
                }
            }
            cursors.add(cursor);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // rows.size() after the add is the new row's 1-based id. For example, the third insert
            // returns the uri with /3 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations are no-ops: no type, and zero rows deleted or updated.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Runs the main looper until the condition holds, at most 15 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, since the waited-for work often runs on real threads.
        long end = System.currentTimeMillis() + 15000;
        // A condition that already holds returns at once without idling the looper. An exception
        // thrown by the condition propagates and fails the caller.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep lets background threads run, and idling then executes whatever they posted
            // to the main looper.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void start() throws Exception {
        setUpHost();
        final Splash splash = Robolectric.setupActivity(Splash.class);
        // Splash starts MainActivity after a delay, so the test polls for the started intent
        // instead of checking at once.
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // MainActivity is built from Splash's own intent, so it sees the same extras as on a
        // device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        // Gives background work two real seconds, then runs everything it posted, so the live view
        // is on screen before capture.
        Thread.sleep(2000);
        ShadowLooper.idleMainLooper();

        View screen = main.getWindow().getDecorView();
        printTexts(screen);
        // Sized from the decor view's laid-out size. NATIVE graphics mode makes draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. FileOutputStream throws if
        // target does not exist there.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Buttons are TextViews too, so their labels are printed. Hidden views are skipped because
        // isShown also checks every ancestor.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
