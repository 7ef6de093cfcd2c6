package unnamed;

import android.graphics.Bitmap;

/**
 * Scales a bitmap to the size of the container it is shown in.
 */
public final class BitmapScaler {

    private BitmapScaler() {
    }

    /**
     * Returns the largest copy of bitmap that fits inside width x height with the aspect ratio
     * kept. The constraining side becomes exactly width or height, the other side is rounded and
     * never exceeds its limit. Small pictures are scaled up as well. A null bitmap, or a size of
     * zero or less on either side, returns the bitmap unchanged.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0
                || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return bitmap;
        }
        double scale = Math.min((double) width / bitmap.getWidth(), (double) height / bitmap.getHeight());
        int newWidth = (int) Math.max(1, Math.min(width, Math.round(bitmap.getWidth() * scale)));
        int newHeight = (int) Math.max(1, Math.min(height, Math.round(bitmap.getHeight() * scale)));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
