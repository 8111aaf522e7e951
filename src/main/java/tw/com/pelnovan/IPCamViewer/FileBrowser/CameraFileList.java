/*
 * Parses the camera's dir reply into FileInfo objects once, in the constructor, and the getters
 * return that parsed state. Lines with other prefixes, such as "0" and "OK", are skipped.
 */
package tw.com.pelnovan.IPCamViewer.FileBrowser;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's reply to the dir command: Camera.File.Amount=n, then a line
 * Camera.File=path,size,time for each file.
 */
public class CameraFileList implements FileInfoInterface {
    private static final String AMOUNT = "Camera.File.Amount=";
    private static final String FILE = "Camera.File=";

    private final List<FileInfo> mFileList = new ArrayList<>();
    private Integer mAmount = 0;

    public CameraFileList(String reply) {
        for (String line : reply.split("\n")) {
            if (line.startsWith(AMOUNT)) {
                // The amount is taken as the camera states it and is not compared with the number
                // of file lines.
                mAmount = Integer.valueOf(line.substring(AMOUNT.length()).trim());
            } else if (line.startsWith(FILE)) {
                // A line "Camera.File=/DCIM/A.JPG,2048,12:00" gives name "/DCIM/A.JPG", size 2048
                // and time "12:00"; only size and time are trimmed.
                String[] fields = line.substring(FILE.length()).split(",");
                mFileList.add(new FileInfo(fields[0], Long.valueOf(fields[1].trim()), fields[2].trim()));
            }
        }
    }

    @Override
    public List<FileInfo> getFileList() {
        return mFileList;
    }

    @Override
    public Integer getAmount() {
        return mAmount;
    }
}
