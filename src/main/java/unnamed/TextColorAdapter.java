/*
 * Fills each swatch with its colour. The item view is a bare View, and bindItem paints its
 * background from the colour string.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Colour swatches; a tap hands over the colour string, such as "#ffffff".
 */
public class TextColorAdapter extends AssetAdapter {

    public TextColorAdapter(String[] colors, Context context) {
        super(colors, context, DisplayUtils.dpToPx(context, 40));
    }

    public TextColorAdapter(String[] colors, Context context, int height) {
        super(colors, context, height);
    }

    @Override
    public View createItemView() {
        return new View(context);
    }

    @Override
    public void bindItem(View view, String item) {
        // Color.parseColor throws IllegalArgumentException on a string it cannot read, so every
        // entry in colors must be a valid colour.
        view.setBackgroundColor(Color.parseColor(item));
    }
}
