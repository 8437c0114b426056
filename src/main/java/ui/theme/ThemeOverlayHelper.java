package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Wraps a view's context in a ContextThemeWrapper built from the view's style attribute. Any theme
 * found in the view's attributes is layered on top.
 */
public class ThemeOverlayHelper {
    private static final int[] THEME_ATTRS = new int[] {
            android.R.attr.theme,
            R.attr.theme
    };
    private static final int[] STYLE_ATTRS = new int[] {
            R.attr.materialThemeOverlay
    };

    /**
     * Indexes follow THEME_ATTRS order: 0 is android:theme and 1 is R.attr.theme. android:theme wins
     * when set, and 0 means neither is set.
     */
    private static int getThemeResourceId(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int themeResourceId = typedArray.getResourceId(0, 0);
        int appThemeResourceId = typedArray.getResourceId(1, 0);
        typedArray.recycle();
        return themeResourceId == 0 ? appThemeResourceId : themeResourceId;
    }

    private static int getStyleResourceId(Context context, AttributeSet attrs, int defStyleAttr,
                                          int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr,
                defStyleRes);
        int styleResourceId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return styleResourceId;
    }

    /**
     * Returns context unchanged when no style resource resolves. It also does so when the context
     * is already a ContextThemeWrapper whose getThemeResId() equals that id, which avoids stacking
     * identical wrappers.
     */
    public static Context wrapWithTheme(Context context, AttributeSet attrs, int defStyleAttr,
                                        int defStyleRes) {
        int styleResourceId = getStyleResourceId(context, attrs, defStyleAttr, defStyleRes);
        boolean wrapContext = !(context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId()==styleResourceId);
        if (styleResourceId != 0 && wrapContext) {
            Context wrappedContext = new ContextThemeWrapper(context, styleResourceId);
            int themeResourceId = getThemeResourceId(context, attrs);
            // force=true lets the attribute theme override values already set by the wrapped
            // style.
            if (themeResourceId != 0) {
                wrappedContext.getTheme().applyStyle(themeResourceId, true);
            }
            return wrappedContext;
        }
        return context;
    }
}
