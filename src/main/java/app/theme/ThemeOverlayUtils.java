/*
 * Wraps a view's context in the Material theme overlay named by its attributes, then layers the
 * view's own theme attribute on top. The overlay id comes from materialThemeOverlay, read with the
 * given default style attribute and resource. A ContextThemeWrapper that already carries that same id is
 * returned as is, so nested calls do not stack identical wrappers.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.sellania.movies.tv.R;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeOverlayUtils {
    /**
     * Index 0 is android:theme and index 1 is the app's theme attribute, and wrap reads them in
     * that order.
     */
    public static final int[] THEME_ATTRS = {android.R.attr.theme, R.attr.theme};
    public static final int[] THEME_OVERLAY_ATTRS = {R.attr.materialThemeOverlay};

    // Wraps the context in the theme overlay from the attributes, unless it already carries that overlay.
    public static Context wrap(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray overlayAttributes = context.obtainStyledAttributes(attributeSet, THEME_OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        int resourceId = overlayAttributes.getResourceId(0, 0);
        overlayAttributes.recycle();
        boolean alreadyWrapped = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == resourceId;
        if (resourceId == 0 || alreadyWrapped) {
            return context;
        }
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, resourceId);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, THEME_ATTRS);
        int resourceId2 = obtainStyledAttributes.getResourceId(0, 0);
        int resourceId3 = obtainStyledAttributes.getResourceId(1, 0);
        obtainStyledAttributes.recycle();
        // Prefer android:theme, fall back to the app theme attribute.
        if (resourceId2 == 0) {
            resourceId2 = resourceId3;
        }
        if (resourceId2 != 0) {
            // Applied with force, so the view's own theme values override those that came from the
            // overlay.
            themedContext.getTheme().applyStyle(resourceId2, true);
        }
        return themedContext;
    }
}
