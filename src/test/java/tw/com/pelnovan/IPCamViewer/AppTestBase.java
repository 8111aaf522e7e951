/*
 * Holds what the test classes share. The first is a record of every MediaPlayer shadow the app
 * creates, refilled per test through a static create listener. The others are helpers that read or
 * wait for the fragment in the main screen's container. awaitShown and awaitPlaying poll through
 * AppStart.await, so they return only once posted UI work and player threads have reached the
 * wanted state.
 */
package tw.com.pelnovan.IPCamViewer;

import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the tests share: the players that the app makes, and the fragment on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A copy-on-write list lets awaitPlaying stream over it while a player created on another
     * thread is being added, without ConcurrentModificationException.
     */
    final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void recordPlayers() {
        // The listener is static in ShadowMediaPlayer, so it is set again before each test to
        // point at this test's list.
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
    }

    public static Fragment shown(FragmentActivity activity) {
        // Returns null while no fragment is in the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainMainFragmentLayout);
    }

    /** Waits until the main screen shows a fragment of the class, and returns it. */
    public static <T extends Fragment> T awaitShown(FragmentActivity activity, Class<T> type) throws Exception {
        // type.isInstance(null) is false, so an empty container keeps the wait going.
        AppStart.await(() -> type.isInstance(shown(activity)));
        return type.cast(shown(activity));
    }

    /** Waits until a player plays the URL. */
    public void awaitPlaying(String url) throws Exception {
        // A shadow has no data source until setDataSource is called, hence the null check. Sources
        // are compared as DataSource objects built from the same URL form that setUpHost
        // registered.
        AppStart.await(() -> players.stream().anyMatch(player -> player.getDataSource() != null
                && player.getDataSource().equals(org.robolectric.shadows.util.DataSource.toDataSource(url))
                && player.getState() == ShadowMediaPlayer.State.STARTED));
    }
}
