package g.app.gl.al.pageindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.gl.dialogs.R;

/**
 * One dot per page. Each dot's role is held in its tag: "" for a plain dot, currentPageTag for the
 * current one, newPageTag for the marker added by addPage.
 */
public final class PageIndicatorDot extends LinearLayout {
    private int pageCount = 1;
    private int currentPage = 1;
    private int defaultIndicatorRes;
    private int currentIndicatorRes;
    private final String currentPageTag = "currentPage";
    private final String newPageTag = "newMarker";

    private int dpToPx(int dp) {
        // The value is in dp and scales with density.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dp, this.getResources().getDisplayMetrics());
    }

    private void rebuildIndicators() {
        this.removeAllViews();
        int index = 0;

        for(int count = this.pageCount; index < count; ++index) {
            ImageView imageView = new ImageView(this.getContext());
            imageView.setImageResource(this.defaultIndicatorRes);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            LayoutParams params = new LinearLayout.LayoutParams(this.dpToPx(12), this.dpToPx(12));
            imageView.setTag((Object) "");
            params.setMargins(this.dpToPx(3), 0, this.dpToPx(3), 0);
            this.addView(imageView, params);
        }

        // currentPage is a zero-based child index. When it is out of range, the last dot is marked
        // and currentPage is set to it. With no pages, nothing is marked.
        View child = this.getChildAt(this.currentPage);
        ImageView currentView;
        if (child == null) {
            currentView = null;
        } else {
            currentView = (ImageView) child;
        }

        if (currentView == null) {
            currentView = (ImageView)this.getChildAt(this.currentPage = this.pageCount - 1);
        }

        if (currentView != null) {
            currentView.setTag(this.currentPageTag);
        }

        if (currentView != null) {
            currentView.setImageResource(this.currentIndicatorRes);
        }

    }

    private void getImageView() {
    }

    /**
     * The marker is appended without a rebuild; any later rebuild replaces all children with plain
     * dots.
     */
    public final void addPage() {
        ++this.pageCount;
        ImageView imageView = new ImageView(this.getContext());
        imageView.setImageResource(R.drawable.new_page_indicator);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setTag(this.newPageTag);
        LayoutParams params = new LinearLayout.LayoutParams(this.dpToPx(12), this.dpToPx(12));
        params.setMargins(this.dpToPx(3), 0, this.dpToPx(3), 0);
        this.addView(imageView, params);
    }

    public final void setPages(int pageCount, int currentPage) {
        this.pageCount = pageCount;
        this.currentPage = currentPage;
        this.defaultIndicatorRes = R.drawable.default_page_indicator;
        this.currentIndicatorRes = R.drawable.current_page_indicator;
        this.rebuildIndicators();
    }

    public final void setNewPageMarker(boolean visible, boolean current) {
        ImageView marker = (ImageView) this.findViewWithTag(this.newPageTag);
        if (marker != null) {
            if (visible) {
                marker.setImageResource(current ? this.currentIndicatorRes : this.defaultIndicatorRes);
                marker.setTag(current ? this.currentPageTag : "");
            } else {
                // Undoes the count increase from addPage.
                --this.pageCount;
                this.removeView(marker);
            }

        }
    }

    public final void setCurrentPage(int page) {
        // Looked up before currentPage changes. Only the first view tagged as current is reset to
        // plain.
        ImageView previous = (ImageView) this.findViewWithTag(this.currentPageTag);
        this.currentPage = page;
        if (previous != null) {
            previous.setImageResource(this.defaultIndicatorRes);
        }

        if (previous != null) {
            previous.setTag((Object) "");
        }

        View child = this.getChildAt(page);
        ImageView next;
        if (child == null) {
            next = null;
        } else {
            next = (ImageView) child;
        }

        // Only a plain dot (empty tag) becomes the current one; the new-page marker keeps its look.
        boolean isPlainDot = false;
        if (next != null) {
            Object tag = next.getTag();
            if (tag != null) {
                String text = tag.toString();
                if (text != null && text.length() == 0) {
                    isPlainDot = true;
                }
            }
        }

        // A target that is not a plain dot, or is out of range, leaves no dot marked current.
        if (isPlainDot) {
            next.setImageResource(this.currentIndicatorRes);
            next.setTag(this.currentPageTag);
        }
    }

    public final void setPageNo(int pageCount) {
        // Keeps currentPage and reuses the drawables chosen by setPages, so setPages must have run
        // first.
        this.pageCount = pageCount;
        this.rebuildIndicators();
    }

    public PageIndicatorDot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
