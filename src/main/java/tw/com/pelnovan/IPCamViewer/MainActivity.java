/*
 * Runs the camera viewer's main screen. It creates the app folder on external storage, wires four
 * menu tiles and watches Wi-Fi broadcasts. On each resume it chooses what to show in
 * mainMainFragmentLayout: an error page, a settings fragment or a stream player. For the cdvView
 * UI type, the choice is handed to the GetRTSP_AV1 task, which queries the camera and adds the
 * player when it finishes. mVideoModeIng is set from outside through setVideoMode; while true, it
 * blocks menu taps and keeps onResume from replacing the shown fragment.
 */
package tw.com.pelnovan.IPCamViewer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.BackStackEntry;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tw.com.pelnovan.IPCamViewer.Control.CameraSettingActivity;
import tw.com.pelnovan.IPCamViewer.Control.FolderActivity;
import tw.com.pelnovan.IPCamViewer.Property.IPCamProperty;
import tw.com.pelnovan.IPCamViewer.Viewer.StreamPlayerFragment;
import tw.com.pelnovan.IPCamViewer.Viewer.ViewerSettingFragment;

public class MainActivity extends BaseFragmentActivity implements OnClickListener {
    public static String sAppName = "";
    /**
     * Both statics stay empty until onCreate fills them, so getAppDir and any caller of sAppDir
     * rely on a MainActivity having been created first.
     */
    public static String sAppDir = "";

    /**
     * Holds the most recently created MainActivity for getAppContext; it is null before the first
     * onCreate.
     */
    private static Context mContext;
    private MyClick mMyClick;
    private CameraWifiReceiver mCameraWifiReceiver;
    private GetRTSP_AV1 mGetRTSP_AV1;
    /**
     * When true, onResume shows ViewerSettingFragment instead of a stream player and skips the
     * camera time command.
     */
    public boolean mEngineerMode = false;
    /**
     * Highlights a menu tile while a finger is down and clears the highlight on release or cancel.
     */
    private OnTouchListener onTouch = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.selected_background);
            }

            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(0);
            }

            // Returning false leaves the event unconsumed, so the click listener on the same view
            // still fires.
            return false;
        }
    };

    private boolean mVideoModeIng = false;
    public String mCurrentModel = "video";
    private String mToke = "";
    /**
     * Set by the first Back press and cleared by mHandler after two seconds; a second Back press
     * within that window finishes the activity.
     */
    private static boolean isExit = false;
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            isExit = false;
        }
    };

    /**
     * Reads the int low byte first, as Android's Wi-Fi and DHCP fields store addresses; each >>>=
     * shifts i before the next term is evaluated. Example: 0x0100A8C0 gives 192.168.0.1.
     */
    public static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >>>= 8) & 0xFF) + "." + ((i >>>= 8) & 0xFF) + "." + ((i >>>= 8) & 0xFF);
    }

    public static String getSnapshotFileName() {
        // Locale.US keeps the digits ASCII whatever the device language, so names sort by capture
        // time.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return df.format(new Date()) + ".jpg";
    }

    public static String getMJpegFileName() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return df.format(new Date());
    }

    public static File getAppDir() {
        File dir = new File(sAppDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Register the image in the media store so other image apps can find it
     */
    public static Uri addImageAsApplication(ContentResolver cr, String title, long dateTaken, String directory,
            String filename) {
        // Looks up an existing MediaStore row with the same title and display name before
        // inserting, so repeated calls for one file do not create duplicate entries.
        String filepath = directory + File.separator + filename;
        // Check if the filename has been used
        String mimeType = "image/jpeg";

        String[] projections = new String[] { "DISTINCT " + MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME };

        String whereClause = MediaStore.Images.Media.TITLE + "=? AND "
                + MediaStore.Images.Media.DISPLAY_NAME + "=?";
        String args[] = { title, filename };
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projections, whereClause, args, null);

        // If it has been used, return the Uri of the existed one directly.
        // Or, insert one.
        Uri uri;
        // A null cursor is treated like an empty result, and the image is inserted.
        if (null == cursor || 0 == cursor.getCount()) {
            ContentValues values = new ContentValues(7);
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.Media.DATA, filepath);
            uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        } else {
            int column = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            // If the id column is absent from the cursor, the method returns null instead of
            // guessing a row.
            if (-1 == column) {
                uri = null;
            } else {
                // When several rows match, the first one's id is used to build the content URI.
                cursor.moveToFirst();
                Long id = cursor.getLong(column);
                uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + id);
            }

        }
        if (cursor != null) {
            cursor.close();
        }

        return uri;
    }

    /**
     * Static variant for callers that only hold a fragment: it uses that fragment's manager and
     * pushes a back stack entry named after the new fragment's class.
     */
    public static void addFragment(Fragment currFragment, Fragment newFragment) {
        FragmentManager fm = currFragment.getFragmentManager();

        // Check if there is a top fragment already.
        if (fm.getBackStackEntryCount() > 0) {
            BackStackEntry topFragment = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);

            // The duplicate check compares class names, so a second instance of the fragment type
            // already on top is dropped even if it holds different arguments.
            if (topFragment != null && topFragment.getName().equals(newFragment.getClass().getName())) {
                // Already be on top, ignore this add request.
                return;
            }
        }

        // Add the new fragment to the top.
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.animator.left_in, R.animator.right_out, R.animator.left_in, R.animator.left_out);
        ft.addToBackStack(newFragment.getClass().getName());

        ft.replace(R.id.mainMainFragmentLayout, newFragment);
        ft.commit();
        // Runs the transaction at once, so the back stack check in the next call already sees this
        // entry.
        fm.executePendingTransactions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("Fragment Activity", "ON CREATE " + savedInstanceState);
        // Turns off HTTP connection reuse for the whole process before any camera request is made.
        System.setProperty("http.keepAlive", "false");

        super.onCreate(savedInstanceState);
        sAppName = getResources().getString(R.string.app_name);
        // The app folder is the external storage root plus the app name string.
        sAppDir = Environment.getExternalStorageDirectory().getPath() + File.separator + sAppName;
        
        Log.i("Fragment Activity", sAppDir);
        File dir = new File(sAppDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        setContentView(R.layout.activity_main);

        IPCamProperty.init();

        mContext = this;

        initView();
        // The receiver registered here is unregistered in onDestroy.
        registerWifiReceiver();


        // Request Storage permission
        String[] permissions = getDeniedPermission(Permission.STORAGE);
        if (permissions.length > 0) {
            // Only permissions not yet granted are requested; if all are granted, no dialog
            // appears. 11 is the request code returned to the permission result callback.
            ActivityCompat.requestPermissions(this, permissions, 11);
        }


    }

    /**
     * Flattens any number of permission arrays and keeps only those the app does not yet hold, in
     * the order given.
     */
    String[] getDeniedPermission(String[]... strings) {
        List<String> denied = new ArrayList<>();
        for (String[] string : strings) {
            for (String str : string) {
                if (ContextCompat.checkSelfPermission(this, str) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(str);
                }
            }
        }
        return denied.toArray(new String[]{});
    }


    private void initView() {

        LinearLayout mLayoutVideo = findViewById(R.id.layout_video);
        mLayoutVideo.setOnClickListener(this);
        mLayoutVideo.setOnTouchListener(onTouch);

        LinearLayout mLayoutImage = findViewById(R.id.layout_image);
        mLayoutImage.setOnClickListener(this);
        mLayoutImage.setOnTouchListener(onTouch);

        LinearLayout mLayoutFolder = findViewById(R.id.layout_folder);
        mLayoutFolder.setOnClickListener(this);
        mLayoutFolder.setOnTouchListener(onTouch);

        LinearLayout setting = findViewById(R.id.layout_setting);
        setting.setOnClickListener(this);
        setting.setOnTouchListener(onTouch);
    }

    public static interface MyClick {
        void onNotifyModel(View btn);
    }

    public void setOnClick(MyClick click) {
        this.mMyClick = click;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LogUtil.d("横屏");

            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                LogUtil.d("竖屏");
            }
        } catch (Exception ex) {
        }
    }

    public boolean getVideoMode() {
        return mVideoModeIng;
    }

    public void setVideoMode(boolean start) {
        mVideoModeIng = start;
    }

    @Override
    public void onClick(View btn) {

        // While video mode is on, every tile only shows a toast, including the settings and folder
        // tiles.
        if (mVideoModeIng) {
            Toast.makeText(this, R.string.current_video_model, Toast.LENGTH_LONG).show();

        } else {
            switch (btn.getId()) {
                case R.id.layout_image:
                // Image and video taps are both forwarded to the listener registered through
                // setOnClick; with no listener registered, the tap does nothing.
                case R.id.layout_video:
                    // 1.通知進入video model
                    if (mMyClick != null) {
                        mMyClick.onNotifyModel(btn);
                    }
                    break;

                case R.id.layout_setting:
                    startActivity(new Intent(MainActivity.this, CameraSettingActivity.class));
                    break;

                case R.id.layout_folder:
                    startActivity(new Intent(MainActivity.this, FolderActivity.class));
                    break;

            }
        }
    }

    public static Context getAppContext() {
        return mContext;
    }

    /**
     * Unlike the static variant, this one pushes no back stack entry. Its duplicate check
     * therefore only sees entries pushed by the static variant, and a fragment added here replaces
     * the current one without a way back.
     */
    public void addFragment(Fragment newFragment) { // Add another fragment to the fragment stack.
        FragmentManager fm = this.getSupportFragmentManager();

        // Check if there is a top fragment already.
        if (fm.getBackStackEntryCount() > 0) {
            BackStackEntry topFragment = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);

            if (topFragment != null && topFragment.getName().equals(newFragment.getClass().getName())) {
                // Already be on top, ignore this add request.
                return;
            }
        }

        // Add the new fragment to the top.
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.animator.left_in, R.animator.right_out, R.animator.left_in, R.animator.left_out);

        ft.replace(R.id.mainMainFragmentLayout, newFragment);
        // Allows the commit even after state is saved, because it is called from broadcasts and
        // async callbacks that can arrive then.
        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // First press: arm isExit, show a toast and schedule the reset. For example, a
                // second press 1.5 s later finishes the activity, while one 2.5 s later only shows
                // the toast again.
                if (!isExit) {
                    isExit = true;
                    Toast.makeText(getApplicationContext(), getString(R.string.two_back_key), Toast.LENGTH_SHORT).show();
                    mHandler.sendEmptyMessageDelayed(0, 2000);
                } else {
                    finish();
                }
                result = true;
                break;
            }
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        if (mGetRTSP_AV1 != null) {
            // Cancels a pending stream URL lookup so onPostExecute does not add a fragment to a
            // destroyed activity.
            mGetRTSP_AV1.cancel(true);
        }

        if (mVideoModeIng) {
        }

        if (mCameraWifiReceiver != null) {
            this.unregisterReceiver(mCameraWifiReceiver);
        }
        super.onDestroy();
    }

    private void registerWifiReceiver() {

        IntentFilter filter = new IntentFilter();

        // Wi-Fi RSSI was changed
        filter.addAction(android.net.wifi.WifiManager.RSSI_CHANGED_ACTION);
        // Wi-Fi connect state changed
        filter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Wi-Fi ON/OFF state changed
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        mCameraWifiReceiver = new CameraWifiReceiver();
        registerReceiver(mCameraWifiReceiver, filter);
    }

    private class CameraWifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles only the three actions added in registerWifiReceiver.
            if (intent.getAction().equals(android.net.wifi.WifiManager.RSSI_CHANGED_ACTION)) {
                // RSSI changes are ignored

            } else if (intent.getAction().equals(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // 網路狀態改變
                System.out.println("网络状态改变");
                NetworkInfo netinfo = intent
                        .getParcelableExtra(android.net.wifi.WifiManager.EXTRA_NETWORK_INFO);

                // A dropped Wi-Fi link replaces the current screen with the connection error page.
                if (netinfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    // Wifi網路連接斷開
                    System.out.println("wifi网络连接断开");
                    addFragment(new CameraConnectErrorFragment());
                } else if (netinfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    // 連接上網路

                    WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiinfo = wifimanager.getConnectionInfo();
                    System.out.println("连接到网络 " + wifiinfo.getSSID());

                    // On each new connection, the camera's clock is set through the time settings
                    // command; it is skipped when no URL can be built.
                    URL url = CameraCommand.commandCameraTimeSettingsUrl();
                    if (null != url) {
                        new CameraCommand.SendRequest().execute(url);
                    }
                }
            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // WiFi開關狀態改變
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);

                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    // 系統關閉wifi
                    System.out.println("系统关闭wifi");
                    addFragment(new CameraConnectErrorFragment());

                } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    // 系統開啟wifi
                    System.out.println("系统开启wifi");
                }
            }
        }
    }

    @Override
    protected void onResume() {

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        Log.i("Wifi Info", info.toString());

        Fragment fm;

        // if the Wifi is off, show the ERROR page.
        if (!wifiManager.isWifiEnabled() || wifiManager.getConnectionInfo().getNetworkId() == -1) {
            // Wi-Fi that is off or not joined to any network shows the error page, unless the
            // phone is acting as an access point.
            if (!CameraCommand.isAPEnable()) {

                // not in the AP mode
                fm = new CameraConnectErrorFragment();
                addFragment(fm);
                super.onResume();
                return;
            }
        }

        // In video mode, the fragment already shown is kept.
        if (mVideoModeIng) {
            super.onResume();
            return;
        }

        if (mEngineerMode) {
            // Assigned the function in Engineering Mode
            fm = new ViewerSettingFragment();

        } else {

            // local a/v1
            if (CameraUIConfig.uiType == CameraUIConfig.cdvView) {
                // The player is added later by GetRTSP_AV1.onPostExecute. This path returns before
                // the time command below, so that command is not sent here.
                mGetRTSP_AV1 = new GetRTSP_AV1();
                mGetRTSP_AV1.execute();
                super.onResume();
                return;

                // local rtsp url
            } else {
                // Other UI types use a fixed RTSP stream on port 8880 of the camera IP.
                String url = "rtsp://" + CameraCommand.getCameraIp() + ":8880/channel1";
                fm = StreamPlayerFragment.newInstance(url);
            }

            // Send date and time command to IPCam once connect to it.
            URL url_settings = CameraCommand.commandCameraTimeSettingsUrl();
            if (null != url_settings) {
                new CameraCommand.SendRequest().execute(url_settings);
            }
        }

        // Each branch calls super.onResume exactly once, after choosing its fragment.
        addFragment(fm);
        super.onResume();
    }

    /**
     * Asks the camera which RTSP stream to use, then adds a StreamPlayerFragment for it.
     */
    private class GetRTSP_AV1 extends AsyncTask<URL, Integer, String> {

        String CamIp;

        @Override
        protected void onPreExecute() {
            // The camera IP is read on the UI thread before the background request and is reused
            // in onPostExecute.
            CamIp = CameraCommand.getCameraIp();
            System.out.println("----------------GetRTSP_AV1-----------");

            Log.d("Get Camera IP", "IP=" + CamIp);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            String rc = null;

            // The result is the raw response text, or null when no query URL is available.
            URL url = CameraCommand.commandQueryAV1Url();
            if (null != url) {
                rc = CameraCommand.sendRequest(url);
            }

            return rc;
        }

        @Override
        protected void onPostExecute(String result) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifiManager.getDhcpInfo();

            // Check the gateway and the camera IP
            if ((dhcp == null || dhcp.gateway == 0) && CamIp == null) {
                // With neither a DHCP gateway nor a camera IP, no URL can be built, so only an
                // error dialog is shown and no fragment is added.
                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle(getResources().getString(R.string.dialog_DHCP_error));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.label_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                return;
            }

            // MJPEG over HTTP is the fallback whenever the response is missing, cannot be parsed,
            // or gives a value outside 1 to 4.
            String liveStreamUrl = "http://" + CamIp + "/cgi-bin/liveMJPEG";

            if (result != null) {
                try {
                    // Takes the text after "Camera.Preview.RTSP.av=" up to the next line
                    // separator. For example, a response line "Camera.Preview.RTSP.av=4" selects
                    // liveRTSP/av4; any exception leaves the fallback URL in place.
                    int rtspType = Integer.valueOf(result.split("Camera.Preview.RTSP.av=")[1].split(System
                            .getProperty("line.separator"))[0]);
                    switch (rtspType) {
                        case 1:
                            liveStreamUrl = "rtsp://" + CamIp + "/liveRTSP/av1";
                            break;

                        case 2:
                            liveStreamUrl = "rtsp://" + CamIp + "/liveRTSP/v1";
                            break;

                        case 3:
                            liveStreamUrl = "rtsp://" + CamIp + "/liveRTSP/av2";
                            break;

                        case 4:
                            liveStreamUrl = "rtsp://" + CamIp + "/liveRTSP/av4";
                            break;
                    }
                } catch (Exception e) {
                }
            }

            // Adds the player through the instance addFragment, so no back stack entry is created.
            Fragment fm = StreamPlayerFragment.newInstance(liveStreamUrl);
            addFragment(fm);
            super.onPostExecute(result);
            return;
        }
    }
}
