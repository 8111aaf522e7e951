/*
 * Hosts SubFileBrowserFragment as the whole content. It is added only on a fresh start, because
 * after recreation the fragment manager restores the existing one.
 */
package tw.com.pelnovan.IPCamViewer.Control;

import android.os.Bundle;

import tw.com.pelnovan.IPCamViewer.BaseFragmentActivity;
import tw.com.pelnovan.IPCamViewer.FileBrowser.SubFileBrowserFragment;

/**
 * The camera's files.
 */
public class FolderActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SubFileBrowserFragment()).commit();
        }
    }
}
