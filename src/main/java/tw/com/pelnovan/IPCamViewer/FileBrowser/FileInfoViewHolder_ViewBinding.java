/*
 * Wires a FileInfoViewHolder's six view fields to children of a row view and later lets them go.
 * The constructor looks each child up by resource id, checks its type and keeps the holder as
 * target. unbind then drops target and nulls every field, so it can succeed only once per binding.
 */
package tw.com.pelnovan.IPCamViewer.FileBrowser;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.pelnovan.IPCamViewer.R;

public class FileInfoViewHolder_ViewBinding implements Unbinder {
  private FileInfoViewHolder target;

  @UiThread
  public FileInfoViewHolder_ViewBinding(FileInfoViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if source has no view with this id or the view is not of the
    // given class; the quoted field name goes into that error.
    target.item_icon = Utils.findRequiredViewAsType(source, R.id.item_icon, "field 'item_icon'", ImageView.class);
    target.item_title = Utils.findRequiredViewAsType(source, R.id.item_title, "field 'item_title'", TextView.class);
    target.item_time = Utils.findRequiredViewAsType(source, R.id.item_time, "field 'item_time'", TextView.class);
    target.item_size = Utils.findRequiredViewAsType(source, R.id.item_size, "field 'item_size'", TextView.class);
    target.item_progress = Utils.findRequiredViewAsType(source, R.id.item_progress, "field 'item_progress'", ProgressBar.class);
    target.item_status = Utils.findRequiredViewAsType(source, R.id.item_status, "field 'item_status'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FileInfoViewHolder target = this.target;
    // A repeated unbind lands here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.item_icon = null;
    target.item_title = null;
    target.item_time = null;
    target.item_size = null;
    target.item_progress = null;
    target.item_status = null;
  }
}
