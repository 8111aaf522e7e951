/*
 * Builds the engineering-mode screen. It shows a URL field filled in with the camera's RTSP
 * channel and two buttons. One pushes a stream player for whatever URL the field holds when
 * tapped; the other pushes the drone cam viewer. MainActivity.addFragment places either one over
 * this fragment.
 */
package tw.com.pelnovan.IPCamViewer.Viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import tw.com.pelnovan.IPCamViewer.CameraCommand;
import tw.com.pelnovan.IPCamViewer.DroneCam.DroneCamViewer;
import tw.com.pelnovan.IPCamViewer.MainActivity;
import tw.com.pelnovan.IPCamViewer.R;

/**
 * Engineering mode: plays any stream URL, or opens the drone cam.
 */
public class ViewerSettingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_setting, container, false);
        // Declared final so the click listener below can capture it.
        final EditText urlText = view.findViewById(R.id.stream_url);
        urlText.setText("rtsp://" + CameraCommand.getCameraIp() + ":8880/channel1");

        view.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, not at creation, so an edited URL is the one
                // that plays.
                MainActivity.addFragment(ViewerSettingFragment.this,
                        StreamPlayerFragment.newInstance(urlText.getText().toString()));
            }
        });
        view.findViewById(R.id.drone_cam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.addFragment(ViewerSettingFragment.this, new DroneCamViewer());
            }
        });
        return view;
    }
}
