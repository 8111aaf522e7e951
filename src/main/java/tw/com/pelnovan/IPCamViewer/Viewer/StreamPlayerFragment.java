/*
 * Shows one live stream in a VideoViewer and handles MainActivity's image and video menu actions.
 * The URL comes from the arguments set by newInstance. The player is created in onResume and
 * released in onPause, so it runs only while the fragment is resumed. onResume also registers the
 * fragment as MainActivity's click receiver, and onNotifyModel acts on the clicked view's id.
 * Snapshots and recordings use the JPEG bytes from the MJPEG path and are written into
 * MainActivity.getAppDir.
 */
package tw.com.pelnovan.IPCamViewer.Viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import tw.com.pelnovan.IPCamViewer.MainActivity;
import tw.com.pelnovan.IPCamViewer.R;
import tw.com.pelnovan.IPCamViewer.VideoView.VideoViewer;

/**
 * Plays the live stream of the URL in its arguments. The image menu item takes a snapshot, the
 * video menu item starts a recording that the Stop button ends.
 */
public class StreamPlayerFragment extends Fragment implements MainActivity.MyClick {
    private static final String ARG_URL = "url";

    private VideoViewer mVideoViewer;
    private View mStopButton;

    public static StreamPlayerFragment newInstance(String url) {
        StreamPlayerFragment fragment = new StreamPlayerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stream_player, container, false);
        mVideoViewer = view.findViewById(R.id.player_view);
        mStopButton = view.findViewById(R.id.stop_record);
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops writing first, then leaves video mode and hides the button, undoing
                // onNotifyModel's steps in reverse.
                mVideoViewer.stopRecording();
                ((MainActivity) getActivity()).setVideoMode(false);
                mStopButton.setVisibility(View.GONE);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setOnClick(this);
        String url = getArguments().getString(ARG_URL);
        // The scheme picks the path: "rtsp..." goes to MediaPlayer, and anything else is read as
        // MJPEG over HTTP; 200 is the caching value, which VideoViewer ignores.
        mVideoViewer.createPlayer(url, url.startsWith("rtsp"), 200);
    }

    @Override
    public void onPause() {
        // Releasing before super stops the stream thread and MediaPlayer as the fragment leaves
        // the screen.
        mVideoViewer.releasePlayer();
        super.onPause();
    }

    @Override
    public void onNotifyModel(View btn) {
        if (btn.getId() == R.id.layout_image) {
            takeSnapshot();
        } else if (btn.getId() == R.id.layout_video) {
            try {
                mVideoViewer.startRecording(new File(MainActivity.getAppDir(), MainActivity.getMJpegFileName() + ".mjpeg"));
            } catch (IOException e) {
                Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_SHORT).show();
                // If the file cannot be opened, video mode and the Stop button stay off.
                return;
            }
            ((MainActivity) getActivity()).setVideoMode(true);
            mStopButton.setVisibility(View.VISIBLE);
        }
    }

    private void takeSnapshot() {
        byte[] frame = mVideoViewer.getLastFrame();
        // No frame means no MJPEG frame has been decoded yet, as with an RTSP stream.
        if (frame == null) {
            Toast.makeText(getActivity(), R.string.no_frame, Toast.LENGTH_SHORT).show();
            return;
        }

        File dir = MainActivity.getAppDir();
        String name = MainActivity.getSnapshotFileName();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // The camera's JPEG bytes are written unchanged, with no re-encoding.
            out.write(frame);
        } catch (IOException e) {
            Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Once the file is written, it is registered through MainActivity.addImageAsApplication
        // with the current time.
        MainActivity.addImageAsApplication(getActivity().getContentResolver(), name, System.currentTimeMillis(),
                dir.getPath(), name);
        Toast.makeText(getActivity(), getString(R.string.saved, name), Toast.LENGTH_SHORT).show();
    }
}
