/*
 * Describes the settings the settings screen lists. init fills the static sProperties, whose order
 * fixes the row positions, and must run before that screen opens. Clearing first means repeated
 * calls still leave one copy of each setting.
 */
package tw.com.pelnovan.IPCamViewer.Property;

import java.util.ArrayList;
import java.util.List;

import tw.com.pelnovan.IPCamViewer.R;

/**
 * A camera setting that the settings screen offers: the camera's property, its title, and its
 * choices as values and labels.
 */
public class IPCamProperty {
    /**
     * A shared, mutable list that the settings screen reads by index.
     */
    public static final List<IPCamProperty> sProperties = new ArrayList<>();

    public final String property;
    public final int titleId;
    /**
     * values and labels run in parallel: values[i] is sent and labels[i] is shown.
     */
    public final String[] values;
    public final String[] labels;

    IPCamProperty(String property, int titleId, String[] values, String[] labels) {
        this.property = property;
        this.titleId = titleId;
        this.values = values;
        this.labels = labels;
    }

    public static void init() {
        sProperties.clear();
        // The live view stream: MainActivity plays 1-4 over RTSP and any other value as MJPEG.
        sProperties.add(new IPCamProperty("Camera.Preview.RTSP.av", R.string.live_stream,
                new String[] { "0", "1", "2", "3", "4" },
                new String[] { "MJPEG", "RTSP av1", "RTSP v1", "RTSP av2", "RTSP av4" }));
    }

    /**
     * The label of a value; a value that is not a choice stands as it is.
     */
    public String getLabel(String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return labels[i];
            }
        }
        // For example, "2" gives "RTSP v1", while "7" gives "7".
        return value;
    }
}
