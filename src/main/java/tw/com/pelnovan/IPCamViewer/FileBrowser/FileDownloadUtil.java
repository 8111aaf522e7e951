/*
 * Downloads camera files to the app directory and keeps each row's status view in step with its
 * download. One shared instance holds download state by file name in downloadMap, and weakMap
 * links a simple file name to the row currently showing it. download starts an OkHttp call whose
 * callbacks update a DownloadFileInfo and post it to mHandler; the handler redraws the matching
 * row. register draws the current state whenever a row is bound. Status codes are 3 queued, 0
 * downloading, 1 failed and 2 completed.
 */
package tw.com.pelnovan.IPCamViewer.FileBrowser;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tw.com.pelnovan.IPCamViewer.LogUtil;
import tw.com.pelnovan.IPCamViewer.MainActivity;
import tw.com.pelnovan.IPCamViewer.MyApplication;
import tw.com.pelnovan.IPCamViewer.R;

public class FileDownloadUtil {
    static FileDownloadUtil mFileDownloadUtil = new FileDownloadUtil();
    HashMap<String, DownloadFileInfo> downloadMap = new HashMap<>();
    /**
     * Built without a looper argument, so it runs on the looper of the thread that first
     * initializes this class together with the static instance.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DownloadFileInfo downloadFile = (DownloadFileInfo) msg.obj;
            if (downloadFile != null) {
                FileInfoViewHolder mFileInfoViewHolder = weakMap.get(downloadFile.getSimpleName());
                if (mFileInfoViewHolder != null) {
                    // The row was rebound to another file since it registered, so it shows that
                    // file's state instead.
                    if (!mFileInfoViewHolder.name.equals(downloadFile.getSimpleName())) {
                        register(mFileInfoViewHolder);
                        return;
                    }
                    if (downloadFile.status == 0) {
                        mFileInfoViewHolder.item_status.setText(R.string.downloading);
                        // Progress is bytes so far over the holder's size: 512,000 of 2,048,000
                        // gives 25. The long division needs a non-zero size.
                        mFileInfoViewHolder.item_progress.setProgress((int) (downloadFile.progress * 100 / mFileInfoViewHolder.size));
                    } else if (downloadFile.status == 2) {
                        mFileInfoViewHolder.item_status.setText(R.string.completed);
                        mFileInfoViewHolder.item_progress.setProgress(100);
                        // Only this path hands the finished file to the media scanner; register
                        // does not.
                        File appDir = MainActivity.getAppDir();
                        final File file = new File(appDir, downloadFile.name);
                        MediaScannerConnection.scanFile(MyApplication.instance, new String[]{file.getAbsolutePath()},
                                null, new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        LogUtil.d(path);
                                    }
                                });

                    } else if (downloadFile.status == 1) {
                        mFileInfoViewHolder.item_status.setText(R.string.failed);
                    } else {
                        mFileInfoViewHolder.item_status.setText(R.string.wait);
                    }
                }
            }
        }
    };

    public static FileDownloadUtil getInstance() {
        return mFileDownloadUtil;
    }


    /**
     * Mutable state for one download, shared between the OkHttp callback thread and the handler.
     */
    public static class DownloadFileInfo {
        String name;
        Integer index;
        Integer status;
        long progress;

        public Integer getStatus() {
            return status;
        }

        public void setStatus(Integer status) {
            this.status = status;
        }


        public long getProgress() {
            return progress;
        }

        public void setProgress(long progress) {
            this.progress = progress;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }


        public Integer getIndex() {
            return index;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }

        /**
         * Keeps the part after the last '/': "DCIM/a.jpg" gives "a.jpg", a name with no slash is
         * returned whole, and a null name gives null.
         */
        public String getSimpleName() {
            String simpleName = null;
            if (name != null) {
                simpleName = name.substring(name.lastIndexOf('/') + 1);
            }
            return simpleName;
        }
    }


    WeakHashMap<String, FileInfoViewHolder> weakMap = new WeakHashMap<>();

    public DownloadFileInfo getForName(String key) {
        return downloadMap.get(key);

    }

    /**
     * Removal is allowed only when no entry exists or the download has failed or completed, so
     * queued and running downloads stay tracked.
     */
    public boolean allowRemove(String key) {
        DownloadFileInfo tDownloadFileInfo = downloadMap.get(key);
        return (tDownloadFileInfo == null) || (tDownloadFileInfo.getStatus() == 1) || (tDownloadFileInfo.getStatus() == 2);
    }

    public void removeTask(String key) {
        if (allowRemove(key)) {
            downloadMap.remove(key);
        }

    }

    /**
     * An existing entry blocks a new request unless it failed. A file that is queued, downloading
     * or done is not fetched again, while a failed one restarts with a fresh entry.
     */
    public void download(String url, final String fileName, int index) {
        if (downloadMap.containsKey(fileName)) {
            DownloadFileInfo tDownloadFileInfo = downloadMap.get(fileName);
            if (tDownloadFileInfo.getStatus() != 1) {
                return;
            }
        }
        final DownloadFileInfo mDownloadFileInfo = new DownloadFileInfo();
        downloadMap.put(fileName, mDownloadFileInfo);
        mDownloadFileInfo.name = fileName;
        mDownloadFileInfo.index = index;
        // Queued (3) shows as waiting until the response arrives.
        mDownloadFileInfo.status = 3;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        // Callbacks run on OkHttp's threads, so every state change is posted to mHandler rather
        // than touching views directly.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mDownloadFileInfo.status = 1;
                mHandler.obtainMessage(0, mDownloadFileInfo).sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mDownloadFileInfo.status = 0;
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    // A non-success status is turned into an exception so the catch below marks it
                    // failed like any other error.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    response.body().contentLength();
                    File appDir = MainActivity.getAppDir();
                    File file = new File(appDir, fileName);
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        mDownloadFileInfo.progress = sum;
                        // One message per read of up to 2048 bytes, each carrying the same shared
                        // object, so the handler shows whatever progress is current when it runs.
                        mHandler.obtainMessage(0, mDownloadFileInfo).sendToTarget();
                    }
                    fos.flush();
                    mDownloadFileInfo.status = 2;
                    mHandler.obtainMessage(0, mDownloadFileInfo).sendToTarget();
                } catch (Exception e) {
                    mDownloadFileInfo.status = 1;
                    mHandler.obtainMessage(0, mDownloadFileInfo).sendToTarget();
                } finally {
                    if (is != null) try {
                        is.close();
                    } catch (IOException e) {
                    }
                    if (fos != null) try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }


    private String isExistDir(String saveDir) throws IOException {
        File downloadFile = new File(saveDir);
        if (!downloadFile.mkdirs()) {
            downloadFile.createNewFile();
        }
        return downloadFile.getAbsolutePath();
    }

    /**
     * Maps the name to this holder, replacing any row that showed it before. Rows with no download
     * entry are cleared so a recycled view does not keep another file's status.
     */
    public void register(FileInfoViewHolder holder) {
        weakMap.remove(holder.name);
        weakMap.put(holder.name, holder);
        if (!downloadMap.containsKey(holder.name)) {
            holder.item_status.setText("");
            holder.item_progress.setProgress(0);
        } else {
            DownloadFileInfo downloadFile = downloadMap.get(holder.name);
            if (downloadFile.status == 0) {
                holder.item_status.setText(R.string.downloading);
                holder.item_progress.setProgress((int) (downloadFile.progress * 100 / (holder.size)));
            } else if (downloadFile.status == 2) {
                holder.item_status.setText(R.string.completed);
                holder.item_progress.setProgress(100);
            } else if (downloadFile.status == 1) {
                holder.item_status.setText(R.string.failed);
            } else {
                holder.item_status.setText(R.string.wait);
            }
        }
    }
}
