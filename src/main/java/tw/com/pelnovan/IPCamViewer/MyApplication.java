/*
 * Stores the Application object in a static field when the process starts, so code without a
 * Context, such as CameraCommand, can reach one.
 */
package tw.com.pelnovan.IPCamViewer;

import android.app.Application;

import java.util.Locale;

public class MyApplication extends Application {
    public static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The locale the app runs in: the device's.
     */
    public Locale getSelectedLocale() {
        return Locale.getDefault();
    }
}
