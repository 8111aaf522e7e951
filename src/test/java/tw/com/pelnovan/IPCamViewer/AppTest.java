/*
 * Covers the app's entry and main screen. Splash's delay and no-history flag, Splash's immediate
 * handoff when restored, the main screen's folder, permission request and touch highlights, the
 * double-back exit window, and the selected locale each get one test. Every test builds its
 * activity fresh through Robolectric and inherits the player recording from AppTestBase.
 */
package tw.com.pelnovan.IPCamViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.Locale;

/** Splash, main screen, exit and language. */
public class AppTest extends AppTestBase {

    @Test
    public void splashOpensMainActivityAfterItsTimeAndIsNotKept() throws Exception {
        Splash splash = Robolectric.setupActivity(Splash.class);
        long start = System.currentTimeMillis();
        // await polls in real time, so the elapsed time measured here is Splash's actual delay.
        AppStart.await(() -> shadowOf(splash).peekNextStartedActivity() != null);

        // At least 3000 ms of wall time must pass before the next activity is started.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityInfo info = splash.getPackageManager().getActivityInfo(new ComponentName(splash, Splash.class), 0);
        // The manifest flag keeps Splash off the back stack once MainActivity is open.
        assertTrue((info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
    }

    @Test
    public void restoredSplashOpensMainActivityAtOnce() {
        // A non-null saved state, as after a restore, makes Splash start MainActivity at once. No
        // wait follows.
        Splash splash = Robolectric.buildActivity(Splash.class).create(new Bundle()).get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void mainScreenMakesTheAppFolderAndAsksForStorage() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        // Robolectric's external storage is a temporary directory, so the folder is created fresh
        // in each test.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "IPCamViewer").isDirectory());
        assertArrayEquals(Permission.STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        for (int id : new int[] { R.id.layout_video, R.id.layout_image, R.id.layout_folder, R.id.layout_setting }) {
            View item = main.findViewById(id);
            // MotionEvent.obtain takes down time, event time, action, x, y and meta state. The
            // point (1, 1) lies inside the item.
            item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            // getCreatedFromResId identifies which drawable resource the background was loaded
            // from.
            assertEquals(R.drawable.selected_background, shadowOf(item.getBackground()).getCreatedFromResId());
            item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            // Lifting the finger clears the background to null rather than to another drawable.
            assertNull(item.getBackground());
        }
    }

    @Test
    public void grantedStorageIsNotAskedAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.STORAGE);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        // A null last request means the activity asked for nothing at all.
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.two_back_key), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Advances the looper 2100 ms of virtual time, past the two-second window. The next press
        // therefore starts a new window with a toast instead of exiting.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);

        // Cleared so the next assertion can only see a toast raised by the next press.
        ShadowToast.reset();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.two_back_key), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A second press inside the window finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void activitiesUseTheSelectedLocale() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        // With the device locale set to fr-rFR by the qualifiers, the selected locale is expected
        // to be exactly Locale.FRANCE.
        Locale selected = MyApplication.instance.getSelectedLocale();
        assertEquals(Locale.FRANCE, selected);
        assertEquals(selected, main.getResources().getConfiguration().getLocales().get(0));
    }
}
