/*
 * Binds BaseDialogFragment's views in the Butter Knife style. The constructor looks up six views
 * in source, stores them in the target's fields, and sends clicks on five of them to
 * target.onclick through one debounced listener. unbind reverses all of this and works only once;
 * a second call throws. After unbind the fields are null again and must not be used.
 */
package tw.com.pelnovan.IPCamViewer.FileBrowser;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tw.com.pelnovan.IPCamViewer.R;

/**
 * Ties the dialog's view fields to its layout, and its five action views to onclick.
 */
public class BaseDialogFragment_ViewBinding implements Unbinder {
  private BaseDialogFragment target;
  /**
   * Kept so that unbind can detach the same five listeners it set.
   */
  private View[] clickViews;

  @UiThread
  public BaseDialogFragment_ViewBinding(final BaseDialogFragment target, View source) {
    this.target = target;

    // findRequiredView throws if the id is missing from source, and the string names the field and
    // method in that error's message.
    target.openView = Utils.findRequiredView(source, R.id.open_file, "field 'openView' and method 'onclick'");
    target.mTextView = Utils.findRequiredViewAsType(source, R.id.title_file, "field 'mTextView'", TextView.class);
    target.saveView = Utils.findRequiredView(source, R.id.save_file, "field 'saveView' and method 'onclick'");
    target.shareView = Utils.findRequiredView(source, R.id.share_file, "field 'shareView' and method 'onclick'");
    target.cancelView = Utils.findRequiredView(source, R.id.cancel_file, "field 'cancelView' and method 'onclick'");
    target.delView = Utils.findRequiredView(source, R.id.delete_file, "field 'delView' and method 'onclick'");

    // One debounced listener serves the five @OnClick views.
    DebouncingOnClickListener click = new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onclick(p0);
      }
    };
    // mTextView is not in this array, because it only shows the title and gets no listener.
    clickViews = new View[] { target.openView, target.saveView, target.shareView, target.delView, target.cancelView };
    for (View view : clickViews) {
      view.setOnClickListener(click);
    }
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseDialogFragment target = this.target;
    // Clearing target first makes a second unbind fail at once instead of clearing the fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.openView = null;
    target.mTextView = null;
    target.saveView = null;
    target.shareView = null;
    target.cancelView = null;
    target.delView = null;

    for (View view : clickViews) {
      view.setOnClickListener(null);
    }
    clickViews = null;
  }
}
