package tw.com.pelnovan.IPCamViewer;

/**
 * Utils for context.
 */
public class ContextUtils {

}
