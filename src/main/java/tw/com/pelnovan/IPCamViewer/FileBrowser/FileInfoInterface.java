/*
 * Contract for a source that supplies a FileInfo list and an Integer amount.
 */
package tw.com.pelnovan.IPCamViewer.FileBrowser;

import java.util.List;

public interface FileInfoInterface {
    public List<FileInfo> getFileList();

    public Integer getAmount();
}
