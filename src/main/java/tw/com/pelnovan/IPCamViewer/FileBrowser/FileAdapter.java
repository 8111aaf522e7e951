/*
 * Binds a list of camera files to RecyclerView rows, showing name, time, size and either a
 * thumbnail or a video icon. Each bind records the file's name and size on the holder and
 * registers it with FileDownloadUtil, which then fills in the row's download status and progress.
 * A row tap is reported to the shared listener with the row position and id 1.
 */
package tw.com.pelnovan.IPCamViewer.FileBrowser;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.bumptech.glide.Glide;

import java.util.List;

import tw.com.pelnovan.IPCamViewer.CameraCommand;
import tw.com.pelnovan.IPCamViewer.LogUtil;
import tw.com.pelnovan.IPCamViewer.R;

public class FileAdapter extends RecyclerView.Adapter<FileInfoViewHolder> {
    List<FileInfo> fileList;
    AdapterView.OnItemClickListener itemClickListener;

    public FileAdapter(List<FileInfo> fileList, AdapterView.OnItemClickListener itemClickListener) {
        this.fileList = fileList;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public FileInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_info_cell, parent, false);
        return new FileInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileInfoViewHolder holder, final int position) {
        FileInfo tFileInfo = fileList.get(position);
        // Set before register below, which keys the row by name and scales its progress bar by
        // size.
        holder.name = tFileInfo.getSimpleName();
        Long filelong = tFileInfo.getSize();
        holder.size = filelong;
        FileDownloadUtil.getInstance().register(holder);
        holder.item_title.setText(tFileInfo.getSimpleName());
        holder.item_time.setText(tFileInfo.getTime());
        LogUtil.d("http://" + CameraCommand.getCameraIp() + tFileInfo.getName());

        // Pictures load a thumbnail from the camera over HTTP at the file's path; every other file
        // gets a fixed video icon.
        if (tFileInfo.isPicture())
            Glide.with(holder.item_icon.getContext())
                    .load("http://" + CameraCommand.getCameraIp() + tFileInfo.getName()).into(holder.item_icon);
        else {
            holder.item_icon.setImageDrawable(holder.item_icon.getContext().getResources().getDrawable(R.drawable.video_type));
        }

        // Integer division truncates at each step: 2048 shows as 2K, and 5,000,000 becomes 4882
        // and then 4M.
        if (filelong < 1024) {
            holder.item_size.setText(filelong + "");
        } else if ((filelong = filelong / 1024) < 1024) {
            holder.item_size.setText(filelong + "K");
        } else {
            filelong = filelong / 1024;
            holder.item_size.setText(filelong + "M");
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Captures the position given at bind time, so a tap reports the index this row
                // was last bound to.
                itemClickListener.onItemClick(null, null, position, 1);
            }
        });
    }


    @Override
    public int getItemCount() {
        return fileList.size();
    }
}
