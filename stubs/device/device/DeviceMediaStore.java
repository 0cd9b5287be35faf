// Device stand-in, for tests and the example only: saving an image to MediaStore as the system does.
// Robolectric's own media provider keeps the row; like the real one after a save, this then
// notifies the row's URI, delivered on the main thread.
package device;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import static org.robolectric.Shadows.shadowOf;

public class DeviceMediaStore {

    /** Saves an image named displayName in relativePath (such as "Pictures/Screenshots/") of the external images. */
    public static Uri saveImage(Context context, String relativePath, String displayName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        context.getContentResolver().notifyChange(uri, null);
        // Observers run before this returns here, unlike on a device.
        shadowOf(Looper.getMainLooper()).idle();
        return uri;
    }
}
