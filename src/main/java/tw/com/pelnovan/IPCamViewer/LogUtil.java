/*
 * Sends debug messages to Logcat under one shared IPCamViewer tag.
 */
package tw.com.pelnovan.IPCamViewer;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "IPCamViewer";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
