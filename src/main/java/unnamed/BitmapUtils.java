package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes pictures down by powers of two until they are no larger than maxSize (width, height).
 * Each returns null when the picture can't be decoded.
 */
public class BitmapUtils {

    public static Bitmap decodeAsset(Context context, int[] maxSize, String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getAssets().open(path)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = sampleSize(options, maxSize);
            options.inJustDecodeBounds = false;
            try (InputStream in = context.getAssets().open(path)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap decodeFile(Context context, int[] maxSize, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeResource(Context context, int[] maxSize, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), id, options);
        options.inSampleSize = sampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), id, options);
    }

    private static int sampleSize(BitmapFactory.Options bounds, int[] maxSize) {
        int sampleSize = 1;
        while (bounds.outWidth / sampleSize > maxSize[0] || bounds.outHeight / sampleSize > maxSize[1]) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
