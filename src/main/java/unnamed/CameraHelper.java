/*
 * Sets a camera's preview rotation from its sensor orientation and the current screen rotation.
 */
package unnamed;

import android.content.Context;
import android.hardware.Camera;
import android.view.WindowManager;

public class CameraHelper {

    public static void updateOrientation(Context context, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Display rotation constants run 0 to 3, giving 0, 90, 180 or 270 degrees.
        int degrees = rotation * 90;
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera, mirrored: sensor 270 with the screen at 0 gives (360 - 270) % 360 =
            // 90.
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Back camera: sensor 90 with the screen at 90 gives (90 - 90 + 360) % 360 = 0.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
}
