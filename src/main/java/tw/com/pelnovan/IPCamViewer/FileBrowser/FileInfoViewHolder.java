/*
 * Holds the views of one file row, bound by ButterKnife from the row layout, plus the file name
 * and byte size the adapter sets on each bind. FileDownloadUtil uses those two fields to match
 * download updates to the row and to scale its progress bar.
 */
package tw.com.pelnovan.IPCamViewer.FileBrowser;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import tw.com.pelnovan.IPCamViewer.R;

public class FileInfoViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.item_icon)
    public ImageView item_icon;
    @BindView(R.id.item_time)
    public TextView item_time;
    @BindView(R.id.item_size)
    public TextView item_size;
    @BindView(R.id.item_title)
    public TextView item_title;
    @BindView(R.id.item_status)
    public TextView item_status;
    @BindView(R.id.item_progress)
    public ProgressBar item_progress;
    /**
     * Byte size of the bound file and the divisor for the progress percentage.
     */
    public long size;
    /**
     * Simple file name, used as the key under which the row is registered for download updates.
     */
    public String name;
    public View itemView;

    public FileInfoViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        this.itemView = itemView;
    }
}
