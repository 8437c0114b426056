/*
 * Supplies a ViewPager with six slides built on demand: instantiateItem inflates slide_layout,
 * fills it from index position of the images array and of the slide_headings and slide_descs
 * string arrays, adds it to the container and returns the page as its key, and destroyItem removes
 * that same view.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.alsatra.antitheft.R;

/**
 * The six pages of the how-it-works guide, one feature each: a picture, a title and a short text.
 */
public class SliderAdapter extends PagerAdapter {
    /**
     * This order sets the page order and must match the order of both string arrays; each array
     * needs at least six entries or instantiateItem throws ArrayIndexOutOfBoundsException.
     */
    private final int[] images = {R.drawable.ic_charger, R.drawable.ic_headset, R.drawable.ic_intruder,
            R.drawable.ic_motion, R.drawable.ic_pickpocket, R.drawable.ic_noise};
    private final Context context;

    public SliderAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key returned by instantiateItem is the page view itself, so identity is the match.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.slide_layout, container, false);
        ((ImageView) page.findViewById(R.id.slide_image)).setImageResource(images[position]);
        ((TextView) page.findViewById(R.id.slide_heading)).setText(context.getResources().getStringArray(R.array.slide_headings)[position]);
        ((TextView) page.findViewById(R.id.slide_desc)).setText(context.getResources().getStringArray(R.array.slide_descs)[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
