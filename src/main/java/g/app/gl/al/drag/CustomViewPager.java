/*
 * Adds nothing to ViewPager; its one constructor takes a context and layout attributes, so it can
 * be inflated from XML or built in code with null attributes.
 */
package g.app.gl.al.drag;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the home pages and of the drawer's pages. Its PageTransformer is ViewPager's, which
 * the transformers in app.pager.transform implement.
 */
public final class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
