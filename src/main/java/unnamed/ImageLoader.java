package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Passes the cut-out between the screens through a PNG in the app's cache, named by
 * AppState.imageFileName.
 */
public class ImageLoader {

    /**
     * Writes the bitmap as PNG to the cache file. A null bitmap leaves no picture there.
     */
    public static void saveImage(Context context, Bitmap bitmap) {
        File file = new File(context.getCacheDir(), AppState.imageFileName);
        if (bitmap == null) {
            file.delete();
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The cache file decoded, or null when there is none.
     */
    public static Bitmap loadBitmap(Context context) {
        File file = new File(context.getCacheDir(), AppState.imageFileName);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }
}
