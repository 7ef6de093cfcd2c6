package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal list of the assets' thumbnails. A tap hands the tapped item's path to the
 * OnItemClickListener. The font and colour lists extend it with other item views.
 */
public class AssetAdapter extends RecyclerView.Adapter<AssetAdapter.ItemHolder> {

    public interface OnItemClickListener {
        void onItemClick(View v, String item);
    }

    public final String[] items;
    public final Context context;
    public final int itemSize;
    public OnItemClickListener listener;

    public AssetAdapter(String[] paths, Context context) {
        this(paths, context, DisplayUtils.dpToPx(context, 72));
    }

    public AssetAdapter(String[] items, Context context, int itemSize) {
        this.items = items;
        this.context = context;
        this.itemSize = itemSize;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The view of one item, itemSize square unless a subclass says otherwise.
     */
    public View createItemView() {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    public void bindItem(View view, String item) {
        ((ImageView) view).setImageBitmap(BitmapUtils.decodeAsset(context, new int[]{itemSize, itemSize}, item));
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = createItemView();
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(itemSize, itemSize);
        int margin = DisplayUtils.dpToPx(context, 4);
        params.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(params);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        final String item = items[position];
        bindItem(holder.itemView, item);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public ItemHolder(View itemView) {
            super(itemView);
        }
    }
}
