package unnamed;

import android.content.Context;

/**
 * The effect thumbnails, each as tall as the list.
 */
public class EffectAdapter extends AssetAdapter {

    public EffectAdapter(String[] paths, Context context, int height) {
        super(paths, context, height);
    }
}
