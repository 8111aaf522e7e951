/*
 * Shows one row per camera setting and keeps the rows in step with the camera. onCreate starts one
 * get request per entry of IPCamProperty.sProperties, and each request fills mValues at its own
 * index when it returns. showValues rebuilds every row from mValues each time. A tap lists the
 * setting's labels, and the chosen value is sent in a set request; on success that value is shown
 * without reading it back. The requests run in parallel and may finish in any order, which is why
 * each one carries its index.
 */
package tw.com.pelnovan.IPCamViewer.Control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tw.com.pelnovan.IPCamViewer.BaseFragmentActivity;
import tw.com.pelnovan.IPCamViewer.CameraCommand;
import tw.com.pelnovan.IPCamViewer.MainActivity;
import tw.com.pelnovan.IPCamViewer.Property.IPCamProperty;
import tw.com.pelnovan.IPCamViewer.R;

/**
 * Lists the settings of IPCamProperty with their values read from the camera. A tap offers the
 * setting's choices and sends the chosen one. The check box switches MainActivity's engineering
 * mode, which its onResume reads.
 */
public class CameraSettingActivity extends BaseFragmentActivity {
    /**
     * The camera's value of each setting, by its index in IPCamProperty; null until read.
     */
    private final List<String> mValues = new ArrayList<>();
    /**
     * Holds only display strings; showValues rebuilds it in sProperties order, so list positions
     * match sProperties indices.
     */
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_setting);

        // The cast throws ClassCastException unless getAppContext returns the MainActivity; the
        // check box then writes that object's field directly.
        final MainActivity main = (MainActivity) MainActivity.getAppContext();
        CheckBox engineerMode = findViewById(R.id.engineer_mode);
        engineerMode.setChecked(main.mEngineerMode);
        engineerMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                main.mEngineerMode = isChecked;
            }
        });

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.setting_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The row position is the sProperties index, because showValues adds rows in that
                // order.
                final IPCamProperty property = IPCamProperty.sProperties.get(position);
                new AlertDialog.Builder(CameraSettingActivity.this).setTitle(property.titleId)
                        .setItems(property.labels, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes labels, and values runs parallel to it, so the
                                // tapped label selects the value to send.
                                new PropertyRequest(position, property.values[which]).execute();
                            }
                        }).show();
            }
        });

        // Every setting gets a null slot before any request can return, so mValues.set(mIndex) in
        // onPostExecute never indexes past the end.
        for (int i = 0; i < IPCamProperty.sProperties.size(); i++) {
            mValues.add(null);
            new PropertyRequest(i, null).execute();
        }
        // Shows "-" in every row until its value arrives.
        showValues();
    }

    private void showValues() {
        mAdapter.clear();
        for (int i = 0; i < mValues.size(); i++) {
            IPCamProperty property = IPCamProperty.sProperties.get(i);
            String value = mValues.get(i);
            mAdapter.add(getString(property.titleId) + ": " + (value == null ? "-" : property.getLabel(value)));
        }
    }

    /**
     * Reads a setting from the camera, or with a value sends it. A failure is told by a toast.
     */
    private class PropertyRequest extends AsyncTask<Void, Void, String> {
        private final int mIndex;
        private final String mValue;
        private final String mProperty;

        PropertyRequest(int index, String value) {
            mIndex = index;
            mValue = value;
            // The property name is looked up at construction, on the UI thread, so doInBackground
            // needs only this string.
            mProperty = IPCamProperty.sProperties.get(index).property;
        }

        @Override
        protected String doInBackground(Void... params) {
            URL url = (mValue == null) ? CameraCommand.commandGetUrl(mProperty)
                    : CameraCommand.commandSetUrl(mProperty, mValue);
            // A null reply covers no camera address, no reply and an "ERROR" reply alike.
            return CameraCommand.sendCommand(url);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                Toast.makeText(CameraSettingActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                // On failure the row keeps whatever it showed before.
                return;
            }

            String value = mValue;
            // For a set, the sent value is shown as it is; for a get, the value is parsed from the
            // reply.
            if (value == null) {
                for (String line : result.split("\n")) {
                    // Lines are matched by the "property=" prefix, and the last match wins; with
                    // no match the value stays null and the row shows "-". For example,
                    // "Camera.Preview.RTSP.av=1" gives "1", shown as "RTSP av1".
                    if (line.startsWith(mProperty + "=")) {
                        value = line.substring(mProperty.length() + 1);
                    }
                }
            }
            mValues.set(mIndex, value);
            showValues();
        }
    }
}
