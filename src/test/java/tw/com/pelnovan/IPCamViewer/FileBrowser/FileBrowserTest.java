/*
 * Tests the folder screen against the files in CameraStandIn's DCIM folder. Setup opens
 * FolderActivity from the main screen's folder button, snapshots the camera files' bytes, and
 * waits until one adapter item per file exists and at least three rows are laid out. Tests then
 * drive rows through tap, which opens a row's dialog and optionally clicks one of its actions. The
 * @After step rewrites every snapshotted file, so deletions in one test do not shrink the list for
 * the next.
 */
package tw.com.pelnovan.IPCamViewer.FileBrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import camera.CameraStandIn;
import tw.com.pelnovan.IPCamViewer.AppStart;
import tw.com.pelnovan.IPCamViewer.AppTestBase;
import tw.com.pelnovan.IPCamViewer.Control.FolderActivity;
import tw.com.pelnovan.IPCamViewer.MainActivity;
import tw.com.pelnovan.IPCamViewer.R;

/** The camera's files listed, and saved, opened, shared or deleted. */
public class FileBrowserTest extends AppTestBase {
    private FolderActivity folder;
    private SubFileBrowserFragment browser;
    private File[] cameraFiles;
    private byte[][] cameraBytes;

    @Before
    public void openFolderFromMainScreen() throws Exception {
        AppStart.setUpHost();
        // Sorted by path, so index i lines up with list row i as the tests assert.
        cameraFiles = new File(CameraStandIn.folder, "DCIM").listFiles();
        Arrays.sort(cameraFiles);
        // Copied before any test deletes or changes a file, for restoreCameraFiles.
        cameraBytes = new byte[cameraFiles.length][];
        for (int i = 0; i < cameraFiles.length; i++) {
            cameraBytes[i] = Files.readAllBytes(cameraFiles[i].toPath());
        }
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.layout_folder).performClick();
        // Built from the intent the folder button started, as the app itself would open it.
        folder = Robolectric.buildActivity(FolderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        browser = (SubFileBrowserFragment) folder.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Tests touch rows 0 to 2, so more than two rows must be laid out, not just counted by the
        // adapter.
        AppStart.await(() -> count() == cameraFiles.length && rows().getChildCount() > 2);
    }

    @After
    public void restoreCameraFiles() throws Exception {
        for (int i = 0; i < cameraFiles.length; i++) {
            // Files.write also recreates a file a test deleted.
            Files.write(cameraFiles[i].toPath(), cameraBytes[i]);
        }
    }

    private int count() {
        return rows().getAdapter().getItemCount();
    }

    private RecyclerView rows() {
        return browser.mRecyclerView;
    }

    private String text(int row, int id) {
        // row is a child index of the RecyclerView, which equals the list position only while the
        // list is not scrolled.
        return ((TextView) rows().getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Taps the row and then the dialog's action. */
    private BaseDialogFragment tap(int row, int action) {
        rows().getChildAt(row).performClick();
        ShadowLooper.idleMainLooper();
        BaseDialogFragment dialog = (BaseDialogFragment) folder.getSupportFragmentManager()
                .findFragmentByTag(cameraFiles[row].getName());
        // An action of 0 only opens the dialog and returns it.
        if (action != 0) {
            dialog.getDialog().findViewById(action).performClick();
            // ButterKnife takes the next click only once the main looper has run.
            ShadowLooper.idleMainLooper();
        }
        return dialog;
    }

    @Test
    public void listsTheCameraFilesAndRefreshes() throws Exception {
        for (int i = 0; i < rows().getChildCount(); i++) {
            assertEquals(cameraFiles[i].getName(), text(i, R.id.item_title));
            // Sizes are whole kilobytes by integer division; for example, 3000 bytes shows as
            // "2K".
            assertEquals(cameraFiles[i].length() / 1024 + "K", text(i, R.id.item_size));
        }

        assertTrue(cameraFiles[0].delete());
        browser.onRefresh();
        AppStart.await(() -> count() == cameraFiles.length - 1);
        // With the first file gone, the former second file becomes the first row.
        assertEquals(cameraFiles[1].getName(), text(0, R.id.item_title));
    }

    @Test
    public void savedFileCanBeOpenedAndShared() throws Exception {
        // Saving keeps the camera file's name inside the app folder.
        File saved = new File(MainActivity.getAppDir(), cameraFiles[0].getName());
        // Rows bound anew after a refresh still show their download.
        browser.onRefresh();
        AppStart.await(() -> !browser.mSwipeRefreshLayout.isRefreshing());
        System.gc();
        tap(0, R.id.save_file);
        AppStart.await(() -> text(0, R.id.item_status).equals(folder.getString(R.string.completed)));
        // The saved bytes must equal the original camera file's bytes exactly.
        assertArrayEquals(cameraBytes[0], Files.readAllBytes(saved.toPath()));

        // Reopening the dialog after the save shows open and share and hides save.
        BaseDialogFragment dialog = tap(0, 0);
        assertEquals(View.VISIBLE, dialog.openView.getVisibility());
        assertEquals(View.VISIBLE, dialog.shareView.getVisibility());
        assertEquals(View.GONE, dialog.saveView.getVisibility());
        dialog.openView.performClick();
        Intent open = shadowOf(folder).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(saved), open.getData());

        tap(0, R.id.share_file);
        // Sharing starts a chooser, and the send intent is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(folder).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void fileGoneFromTheCameraIsNotSaved() throws Exception {
        // Deleted only on the camera side, after the list was loaded, so the row still offers a
        // save.
        assertTrue(cameraFiles[2].delete());
        tap(2, R.id.save_file);

        AppStart.await(() -> text(2, R.id.item_status).equals(folder.getString(R.string.failed)));
        // A failed download must leave no partial file behind in the app folder.
        assertFalse(new File(MainActivity.getAppDir(), cameraFiles[2].getName()).exists());
    }

    @Test
    public void deleteRemovesTheFileOnTheCameraButNotWhileItDownloads() throws Exception {
        // Port 0 picks any free port. The socket is never accepted from, so a download aimed at it
        // stays running until the socket closes.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The download carries the second file's name, so that file counts as downloading.
            FileDownloadUtil.getInstance().download("http://127.0.0.1:" + silent.getLocalPort() + "/",
                    cameraFiles[1].getName(), 1);
            tap(1, R.id.delete_file);
            // Delete is refused with a toast while the same file downloads, and the camera copy
            // stays.
            assertEquals(folder.getString(R.string.download_running), ShadowToast.getTextOfLatestToast());
            assertTrue(cameraFiles[1].exists());
        }

        // The socket is closed by now. The third file's delete goes through, and it disappears
        // from the camera and from the list.
        tap(2, R.id.delete_file);
        AppStart.await(() -> !cameraFiles[2].exists() && count() == cameraFiles.length - 1);
    }
}
