// Stand-in for the outside recogniser library: an input image made from a bitmap.
package app.image;

import android.graphics.Bitmap;

public final class InputFrame {
    public final Bitmap bitmap;
    public final int width;
    public final int height;

    public InputFrame(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }
}
