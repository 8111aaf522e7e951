/*
 * Pops up a title-less dialog of file actions and reports the chosen action to a listener set by
 * the caller. The dialog's tag is shown as its title, and a "type" argument of "0" switches the
 * buttons from save to open and share. Each button click is forwarded through the listener's
 * onItemClick, and the dialog is then dismissed.
 */
package tw.com.pelnovan.IPCamViewer.FileBrowser;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import tw.com.pelnovan.IPCamViewer.R;

public class BaseDialogFragment extends DialogFragment {
    AdapterView.OnItemClickListener itemClickListener;
    @BindView(R.id.open_file)
    View openView;
    @BindView(R.id.title_file)
    TextView mTextView;
    @BindView(R.id.save_file)
    View saveView;
    @BindView(R.id.share_file)
    View shareView;
    @BindView(R.id.cancel_file)
    View cancelView;
    @BindView(R.id.delete_file)
    View delView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        View mView = inflater.inflate(R.layout.dialog_file_opt, container);
        ButterKnife.bind(this, mView);
        mTextView.setText(this.getTag());
        // Share stays hidden unless the type check below turns it on; without arguments the
        // layout's defaults hold for the other buttons.
        shareView.setVisibility(View.GONE);
        if (getArguments() != null) {
            if ("0".equals(getArguments().getString("type"))) {
                saveView.setVisibility(View.GONE);
                shareView.setVisibility(View.VISIBLE);
                openView.setVisibility(View.VISIBLE);
            }
        }
        return mView;
    }

    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }


    /**
     * The button's view id is passed in the position slot and 2 in the id slot, so a listener
     * shared with FileAdapter, which passes 1, can tell dialog actions from row taps. Save is
     * forwarded only when a listener has been set, and cancel falls to the default case and only
     * dismisses.
     */
    @OnClick({R.id.open_file, R.id.save_file, R.id.share_file, R.id.delete_file, R.id.cancel_file})
    public void onclick(View view) {
        switch (view.getId()) {
            case R.id.open_file:
                itemClickListener.onItemClick(null, null, R.id.open_file, 2);
                break;
            case R.id.save_file:
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(null, null, R.id.save_file, 2);
                }
                break;
            case R.id.share_file:
                itemClickListener.onItemClick(null, null, R.id.share_file, 2);
                break;
            case R.id.delete_file:

                itemClickListener.onItemClick(null, null, R.id.delete_file, 2);

                break;
            default:
                break;
        }
        // Allowing state loss lets the dismiss go ahead even after the host's state has been
        // saved.
        this.dismissAllowingStateLoss();


    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
