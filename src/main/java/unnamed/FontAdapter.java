package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A sample written in each font; a tap hands over the font's asset path.
 */
public class FontAdapter extends AssetAdapter {

    public FontAdapter(String[] fonts, Context context) {
        super(fonts, context, DisplayUtils.dpToPx(context, 56));
    }

    @Override
    public View createItemView() {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        return textView;
    }

    @Override
    public void bindItem(View view, String item) {
        ((TextView) view).setTypeface(Typeface.createFromAsset(context.getAssets(), item));
        ((TextView) view).setText("Abc");
    }
}
