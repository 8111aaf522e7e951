/*
 * Binds a SubFileBrowserFragment's recycler list and its swipe-to-refresh container from the
 * fragment's root view, and releases them again. The constructor fills both fields by id and type,
 * and unbind nulls them along with its own target reference.
 */
package tw.com.pelnovan.IPCamViewer.FileBrowser;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.pelnovan.IPCamViewer.R;

public class SubFileBrowserFragment_ViewBinding implements Unbinder {
  private SubFileBrowserFragment target;

  @UiThread
  public SubFileBrowserFragment_ViewBinding(SubFileBrowserFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.base_fragment_rv, "field 'mRecyclerView'", RecyclerView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.base_refresh_layout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SubFileBrowserFragment target = this.target;
    // A second unbind fails here, because the first one nulled target; the local copy keeps the
    // fragment reachable while its fields are cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mSwipeRefreshLayout = null;
  }
}
