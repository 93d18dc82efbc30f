/*
 * What the settings screen shows: the last status line and the last captured frame. The service
 * and the screen write these; MainActivity's poll copies them into its views.
 */
package space.mivador.companion;

import android.graphics.Bitmap;

final class Preview {
    static volatile String status = "";
    static volatile Bitmap image;
    private Preview() {}

    // Recycles the last frame and drops it.
    static void clear() {
        Bitmap old = image;
        image = null;
        if (old != null && !old.isRecycled()) old.recycle();
    }
}
