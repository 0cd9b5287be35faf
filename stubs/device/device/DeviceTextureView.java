// Device stand-in, for tests and the example only: a TextureView whose surface the device makes
// available (Robolectric's never becomes available) and whose getBitmap shows the camera's scene.
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextureView;

@Implements(TextureView.class)
public class DeviceTextureView extends ShadowTextureView {
    @RealObject private TextureView realView;
    private SurfaceTexture surface;

    /** The surface is ready: tells the view's listener, as the system does after layout. */
    public static void makeAvailable(TextureView view) {
        DeviceTextureView shadow = Shadow.extract(view);
        shadow.surface = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(shadow.surface, view.getWidth(), view.getHeight());
    }

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        return surface;
    }

    @Implementation
    protected Bitmap getBitmap() {
        // Always the drawn scene, unlike Android, which copies the surface's current content.
        Bitmap frame = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
        DeviceCamera.drawScene(new Canvas(frame), frame.getWidth(), frame.getHeight());
        return frame;
    }
}
