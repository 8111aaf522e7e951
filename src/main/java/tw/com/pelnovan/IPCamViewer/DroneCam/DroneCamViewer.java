/*
 * Shows the camera's RTSP stream in a fragment and, while resumed, feeds Wi-Fi signal readings
 * back to the camera over TCP. onResume starts a background poll thread and the player. onPause
 * clears the shared rate_ctrl_enable flag, interrupts the thread and releases the player, so the
 * two must stay paired. Each poll pass averages four RSSI and link-speed samples and shows them on
 * screen. It then sends any pending QoS on/off command and, while QoS is on, the averaged RSSI;
 * the QoS button only writes qos_enable, and the poll thread turns that value into commands.
 */
package tw.com.pelnovan.IPCamViewer.DroneCam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import tw.com.pelnovan.IPCamViewer.CameraCommand;
import tw.com.pelnovan.IPCamViewer.R;
import tw.com.pelnovan.IPCamViewer.VideoView.VideoViewer;

public class DroneCamViewer extends Fragment {

    private String TAG = "DroneCamViewer";

    private VideoViewer mVideoView;
    private FrameLayout mSurfaceFrame;
    /**
     * Built once when the fragment is constructed, so it uses the camera address known at that
     * moment.
     */
    private String mMediaUrl = "rtsp://" + CameraCommand.getCameraIp() + "/720P_1M";

    private WifiManager wifi;
    private WifiInfo info;

    private Socket rate_socket;
    private OutputStream rate_out;
    private Thread rssi_thread;

    /**
     * Loop condition for the poll thread: 1 while resumed, 0 after onPause.
     */
    private int rate_ctrl_enable ;

    private TextView RSSI_VIEW;
    private Button QOS_button;
    /**
     * Running sum of positive RSSI magnitudes during a pass, then its average until it is reset at
     * the end of the pass.
     */
    private int total_rssi_value;
    private int total_link_speed;

    /**
     * Bit 0x01 is the wanted QoS state and bit 0x10 marks a change the poll thread has not sent
     * yet; starting at 1 means QoS is on and RSSI is reported from the first pass.
     */
    private int qos_enable = 1;

    Handler handler ;


    public void onCreate(Bundle savedInstanceState) {
        // Receives messages from the video view and only logs their arg1.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.e(TAG, "Handler= "+msg.arg1);
            }
        };
        super.onCreate(savedInstanceState);
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dronecam_view, container, false);

        mVideoView = view.findViewById(R.id.dronecam_surface);
        mSurfaceFrame = view.findViewById(R.id.dronecam_surface_frame);

        mVideoView.setHandler(handler);

        RSSI_VIEW = view.findViewById(R.id.rssi_text);
        RSSI_VIEW.setTextColor(Color.YELLOW);
        RSSI_VIEW.setText("RSSI:"+total_rssi_value);

        QOS_button = view.findViewById(R.id.qos_button);
        QOS_button.setOnClickListener(QOS_BUTTON);

        // The click listener picks the toggle direction from this exact label text, so the labels
        // must match the strings checked there.
        if(qos_enable==1){
            QOS_button.setText("Disable QOS");
        }

        return view;
    }


    public void play(final boolean rtsp) {
        Activity activity = getActivity();
        if (activity != null) {
            // Posting with zero delay defers player creation until after the current callback
            // returns; nothing is posted when the fragment is not attached to an activity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mVideoView.createPlayer(mMediaUrl, rtsp, 200);
                }
            }, 0);
        }
    }

    public void onResume() {
        Log.d(TAG, "onResume");
        rate_ctrl_enable = 1;
        rssi_thread = new Thread(rssi_poll);
        rssi_thread.start();

        play(true);

        super.onResume();
    }

    public void onPause() {
        Log.d(TAG, "onPause");
        rate_ctrl_enable = 0;
        // The flag is cleared before the interrupt so that a sleep interrupted here ends the loop
        // instead of starting another pass.
        rssi_thread.interrupt();
        try {
            // Gives the poll thread a short window to stop before the player is torn down.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mVideoView.releasePlayer();

        super.onPause();
    }

    private Runnable rssi_poll = new Runnable() {
        @Override
        public void run(){
            int count;
            while(rate_ctrl_enable==1) {
                try {
                    // Four samples 250 ms apart, about one second per pass. Example: RSSI -60,
                    // -62, -58, -60 sums as 240 and averages to 60; link speeds 72, 72, 65, 65
                    // give 274 / 4 = 68 by integer division.
                    for (count = 0; count < 4; count++) {
                        update_rssi_value();
                        Thread.sleep(250);
                    }
                    total_rssi_value = total_rssi_value / 4;
                    total_link_speed = total_link_speed / 4;

                    Log.d(TAG, "Send value = " + total_rssi_value);

                    // The label is made now, as the totals are reset below while the UI thread waits.
                    final String label = "RSSI:" + total_rssi_value+",Link_SPEED:"+total_link_speed;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RSSI_VIEW.setText(label);
                        }
                    });


                    // A pending change is sent as command 3 for 0x10 (disable) or 4 for 0x11
                    // (enable), then the marker bit is dropped to leave 0 or 1; after enabling,
                    // the check below also sends the RSSI in the same pass.
                    if((qos_enable & 0x10)==0x10){
                        send_cmd(((qos_enable&0x01)+3));
                        qos_enable = qos_enable&0x01;
                    }

                    if(qos_enable==1){
                        send_cmd(0);
                    }
                    // Reset only after send_cmd, which reads total_rssi_value for command 0.
                    total_rssi_value = 0;
                    total_link_speed = 0;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    View.OnClickListener QOS_BUTTON = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button qos = (Button) v;
            String text = qos.getText().toString();
            if (text.equals("Disable QOS")){
                // Marks a pending disable for the poll thread to send on its next pass.
                qos_enable = 0x10;
                qos.setText("Enable QOS");
            }else if(text.equals("Enable QOS")){
                qos_enable = 0x11;
                qos.setText("Disable QOS");
            }
        }
    };


    // sends command byte enable + 3
    private void QOS_enable(int enable){
        try {
            byte[] sendstr = new byte[2];
            rate_socket = new Socket(CameraCommand.getCameraIp(), 10505);
            rate_out = rate_socket.getOutputStream();
            sendstr[0]=(byte)(enable + 3);
            sendstr[1]=0;
            rate_out.write(sendstr);
            rate_socket.close();

        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Opens a new connection to port 10505 for each command and closes it in finally. Command 0
     * writes eight bytes: a fixed four-byte header, then total_rssi_value little-endian, so 60
     * goes out as 3C 00 00 00. Commands 3 and 4 write only their code and a zero byte, any other
     * value writes nothing, and errors are only printed.
     */
    private void send_cmd(int cmd){
        try {
            byte[] sendstr = new byte[8];
            rate_socket = new Socket(CameraCommand.getCameraIp(), 10505);
            rate_out = rate_socket.getOutputStream();
            if(cmd==0){
                sendstr[0]=0;
                sendstr[1]=0;
                sendstr[2]=4;
                sendstr[3]=0;
                sendstr[4]=(byte)(total_rssi_value & 0xFF);
                sendstr[5]=(byte)((total_rssi_value >>8) & 0xFF);
                sendstr[6]=(byte)((total_rssi_value >>16) & 0xFF);
                sendstr[7]=(byte)((total_rssi_value >>24) & 0xFF);
                rate_out.write(sendstr);
            }else if(cmd==3){
                sendstr[0]=3;
                sendstr[1]=0;
                rate_out.write(sendstr, 0, 2);
            }else if(cmd==4){
                sendstr[0]=4;
                sendstr[1]=0;
                rate_out.write(sendstr, 0, 2);
            }
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (rate_socket != null) rate_socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Adds one sample only while connected (BSSID present). A skipped sample still counts in the
     * divide by four, so readings of 60, 60 and two missed samples average to 30.
     */
    private void update_rssi_value(){
        wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        info = wifi.getConnectionInfo();
        if(info.getBSSID()!=null){
            WifiManager.calculateSignalLevel(info.getRssi(), 100);
            total_rssi_value += Math.abs(info.getRssi());

            total_link_speed += info.getLinkSpeed();
            Log.d(TAG,"total_rssi_value = "+total_rssi_value);
            Log.d(TAG,"total_link_speed = "+total_link_speed);
        }
   }

}
