// Device stand-in, for tests and the example only: the phone's two cameras under Robolectric.
// Camera 0 faces back (sensor turned 90 degrees), camera 1 faces front (270). Opened cameras take
// focus areas, zoom 0..10 and a 720P recording profile, and takePicture hands over a real JPEG of
// the scene (see drawScene), as the sensor sees it.
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    public static final int MAX_ZOOM = 10;

    @RealObject private Camera realCamera;
    private int cameraId;

    @Implementation
    protected static int getNumberOfCameras() {
        // Always 2 here, unlike Android, which reports the cameras the device has.
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = cameraId == 0 ? 90 : 270;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        ((DeviceCamera) Shadow.extract(camera)).cameraId = cameraId;
        Camera.Parameters params = camera.getParameters();
        ShadowParameters shadow = Shadow.extract(params);
        shadow.initSupportedPreviewSizes();
        shadow.addSupportedPreviewSize(1280, 720);
        shadow.addSupportedPreviewSize(640, 480);
        shadow.addSupportedPreviewSize(800, 600);
        shadow.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        shadow.setMaxNumFocusAreas(1);
        shadow.setMaxNumMeteringAreas(1);
        params.set("zoom-supported", "true");
        params.set("max-zoom", MAX_ZOOM);
        params.setZoom(0);
        // Profile for recording with the back camera.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_720P, MediaRecorder.OutputFormat.MPEG_4,
                        MediaRecorder.VideoEncoder.H264, 12000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
        return camera;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = realCamera.getParameters().getPictureSize();
        Camera.CameraInfo info = new Camera.CameraInfo();
        getCameraInfo(cameraId, info);
        boolean turned = info.orientation % 180 != 0;
        Bitmap scene = Bitmap.createBitmap(turned ? size.height : size.width, turned ? size.width : size.height, Bitmap.Config.ARGB_8888);
        drawScene(new Canvas(scene), scene.getWidth(), scene.getHeight());
        // The sensor is turned by the camera's orientation against the upright scene.
        Matrix matrix = new Matrix();
        matrix.postRotate(-info.orientation);
        Bitmap sensor = Bitmap.createBitmap(scene, 0, 0, scene.getWidth(), scene.getHeight(), matrix, true);
        ByteArrayOutputStream jpegBytes = new ByteArrayOutputStream();
        sensor.compress(Bitmap.CompressFormat.JPEG, 95, jpegBytes);
        if (shutter != null) shutter.onShutter();
        // raw is never called here, unlike Android, which calls it, with null data when no raw
        // buffer was added.
        if (jpeg != null) jpeg.onPictureTaken(jpegBytes.toByteArray(), realCamera);
    }

    /** The scene in front of the camera, upright: red top left, green top right, blue bottom left, yellow bottom right. */
    public static void drawScene(Canvas canvas, int width, int height) {
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(i % 2 * width / 2f, i / 2 * height / 2f, (i % 2 + 1) * width / 2f, (i / 2 + 1) * height / 2f, paint);
        }
    }
}
