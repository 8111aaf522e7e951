/*
 * An immutable value for one camera file; the browser uses the full path for camera URLs and
 * commands, and the simple name for local copies.
 */
package tw.com.pelnovan.IPCamViewer.FileBrowser;

import java.util.Locale;

/**
 * One file on the camera: its path there, size in bytes and time.
 */
public class FileInfo {
    private final String name;
    private final Long size;
    private final String time;

    public FileInfo(String name, Long size, String time) {
        this.name = name;
        this.size = size;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    /**
     * The part after the last '/': "/DCIM/IMG0001.JPG" gives "IMG0001.JPG".
     */
    public String getSimpleName() {
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public Long getSize() {
        return size;
    }

    public String getTime() {
        return time;
    }

    /**
     * Only the extension decides, case-insensitively, so "A.JPG" counts; the browser treats every
     * other file as video.
     */
    public boolean isPicture() {
        String lower = name.toLowerCase(Locale.US);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }
}
