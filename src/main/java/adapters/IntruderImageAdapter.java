/*
 * Feeds a grid one image cell per path, loading each file with Glide into a center-cropped
 * ImageView 300 pixels high; a recycled cell keeps the size and scale set when it was first made,
 * and each getView points the cell at the path for its position.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Grid cells for the intruder gallery: one cell a photo path, in the list's order.
 */
public class IntruderImageAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Kept as passed in, not copied; the count and items are read from it at each call.
     */
    private final List<String> imagePaths;

    public IntruderImageAdapter(Context context, List<String> imagePaths) {
        this.context = context;
        this.imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        return imagePaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            // Pixels, not dp, so the cell's physical height varies with screen density.
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        Glide.with(context).load(imagePaths.get(position)).into(imageView);
        return imageView;
    }
}
