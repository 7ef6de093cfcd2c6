package unnamed;

import android.content.Context;

/**
 * The colour swatches that tint a sticker, each as tall as the list.
 */
public class StickerColorAdapter extends TextColorAdapter {

    public StickerColorAdapter(String[] colors, Context context, int height) {
        super(colors, context, height);
    }
}
