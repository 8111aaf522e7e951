/*
 * Holds one static, mutable uiType switch shared app-wide, starting at cdvView (0).
 */
package tw.com.pelnovan.IPCamViewer;

/**
 * How the live view finds its stream: cdvView asks the camera which stream to play; any other
 * uiType plays the camera's fixed RTSP channel.
 */
public class CameraUIConfig {
    public static final int cdvView = 0;
    public static int uiType = cdvView;
}
