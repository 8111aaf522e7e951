/*
 * Shows a single centred TextView holding the camera_connect_error string instead of inflating a
 * layout; it keeps no state and handles no input.
 */
package tw.com.pelnovan.IPCamViewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shown when the camera can't be reached: asks the user to join the camera's Wi-Fi.
 */
public class CameraConnectErrorFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.camera_connect_error);
        return text;
    }
}
