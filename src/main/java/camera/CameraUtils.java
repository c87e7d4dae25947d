package camera;

import android.content.Context;
import android.content.pm.PackageManager;

public class CameraUtils {
    /** Whether the device has any camera. */
    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
