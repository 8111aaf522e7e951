/*
 * Browses the camera's DCIM folder and acts on its files. ListTask fetches the list off the UI
 * thread and refills mFileList in place, so FileAdapter, which holds the same list, only needs a
 * notify. A list tap opens BaseDialogFragment for that file, and the dialog's buttons call the
 * same onItemClick; mSelected and mSelectedPosition carry the file between the two calls.
 * Downloads go through FileDownloadUtil under the file's simple name, and open, share and the
 * existence check look for that name in MainActivity.getAppDir. A delete refreshes the list
 * whether it worked or not.
 */
package tw.com.pelnovan.IPCamViewer.FileBrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import butterknife.ButterKnife;

import tw.com.pelnovan.IPCamViewer.CameraCommand;
import tw.com.pelnovan.IPCamViewer.MainActivity;
import tw.com.pelnovan.IPCamViewer.R;

/**
 * Lists the camera's files; pull to refresh asks again. It listens to the list (id 1, the tapped
 * position) and to the file dialog (id 2, the tapped view's id as the position).
 */
public class SubFileBrowserFragment extends Fragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    RecyclerView mRecyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Shared with mAdapter, so it is changed in place and never replaced.
     */
    private final List<FileInfo> mFileList = new ArrayList<>();
    private FileAdapter mAdapter;
    private FileInfo mSelected;
    private int mSelectedPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_browser, container, false);
        ButterKnife.bind(this, view);
        mAdapter = new FileAdapter(mFileList, this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Loads the list as soon as the view exists, showing the refresh spinner meanwhile.
        onRefresh();
        return view;
    }

    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        new ListTask().execute();
    }

    private File getDownloadedFile() {
        // The local copy is named by the simple name alone, so two camera files with the same name
        // in different folders map to one local file.
        return new File(MainActivity.getAppDir(), mSelected.getSimpleName());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id tells the callers apart: 1 is a list row; anything else is the dialog, whose
        // position is the tapped view's id.
        if (id == 1) {
            mSelected = mFileList.get(position);
            mSelectedPosition = position;
            BaseDialogFragment dialog = new BaseDialogFragment();
            // The dialog gets the argument type "0" only when a local copy already exists.
            if (getDownloadedFile().exists()) {
                Bundle args = new Bundle();
                args.putString("type", "0");
                dialog.setArguments(args);
            }
            dialog.setOnItemClickListener(this);
            // The simple name also serves as the fragment tag.
            dialog.show(getFragmentManager(), mSelected.getSimpleName());
            return;
        }

        // Open and share use the MIME type from the extension: JPEG, or otherwise any video.
        String type = mSelected.isPicture() ? "image/jpeg" : "video/*";
        switch (position) {
            case R.id.save_file:
                FileDownloadUtil.getInstance().download("http://" + CameraCommand.getCameraIp() + mSelected.getName(),
                        mSelected.getSimpleName(), mSelectedPosition);
                break;
            case R.id.open_file:
                // Opens the local copy with whichever app handles the MIME type.
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(getDownloadedFile()), type));
                break;
            case R.id.share_file:
                Intent share = new Intent(Intent.ACTION_SEND).setType(type)
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(getDownloadedFile()));
                startActivity(Intent.createChooser(share, mSelected.getSimpleName()));
                break;
            case R.id.delete_file:
                // The camera file is not deleted while FileDownloadUtil refuses to remove its
                // download; instead a toast says a download is running.
                if (FileDownloadUtil.getInstance().allowRemove(mSelected.getSimpleName())) {
                    new DeleteTask(mSelected).execute();
                } else {
                    Toast.makeText(getActivity(), R.string.download_running, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Asks the camera for its file list off the UI thread.
     */
    private class ListTask extends AsyncTask<Void, Void, FileInfoInterface> {

        @Override
        protected FileInfoInterface doInBackground(Void... params) {
            // Only DCIM is listed; a null reply means no camera address or an error reply.
            String reply = CameraCommand.sendCommand(CameraCommand.commandListFileUrl("DCIM"));
            return (reply == null) ? null : new CameraFileList(reply);
        }

        @Override
        protected void onPostExecute(FileInfoInterface result) {
            // The spinner stops on success and failure alike; on failure the old list stays.
            mSwipeRefreshLayout.setRefreshing(false);
            if (result == null) {
                Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_SHORT).show();
                return;
            }
            mFileList.clear();
            mFileList.addAll(result.getFileList());
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes a file on the camera, drops its download task and asks for the list again.
     */
    private class DeleteTask extends AsyncTask<Void, Void, String> {
        private final FileInfo mFile;

        DeleteTask(FileInfo file) {
            mFile = file;
        }

        @Override
        protected String doInBackground(Void... params) {
            return CameraCommand.sendCommand(CameraCommand.commandDeleteFileUrl(mFile.getName()));
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_SHORT).show();
            } else {
                // The download task is dropped only after the camera has confirmed the delete.
                FileDownloadUtil.getInstance().removeTask(mFile.getSimpleName());
            }
            // The list is fetched again even after a failure, so it shows what the camera now
            // holds.
            onRefresh();
        }
    }
}
