/*
 * Holds one page tile of the overview: its state (position, page number, editing, whether it is
 * the placeholder for a new page, and a preview bitmap) and the views it is bound to. bindView
 * must run before updateBackground, setEditing, updateButtonVisibility or updateImage, since they
 * null-check the view fields. Each item tags its views with itself so view callbacks can get back
 * to it.
 */
package homescreen;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import app.gl.dialogs.R;
import kotlin.jvm.internal.Intrinsics;


public final class HomeScreenItem {
    private Bitmap bitmap;
    private View itemView;
    /**
     * True for the placeholder tile, which shows the new button instead of delete.
     */
    private boolean newItem;
    private ImageView pageImage;
    private ImageView deleteButton;
    private ImageView newButton;

    private int position;
    private int pageNumber;
    private boolean editing;
    private final int backgroundColor = 822083583;

    public final ImageView getDeleteButton() {
        return this.deleteButton;
    }

    public final ImageView getPageImage() {
        return this.pageImage;
    }

    public final int getPosition() {
        return this.position;
    }

    public final int getPageNumber() {
        return this.pageNumber;
    }

    public final boolean isEditing() {
        return this.editing;
    }

    public final boolean isNewItem() {
        return this.newItem;
    }

    public final void setNewItem(boolean newItem) {
        this.newItem = newItem;
    }

    /**
     * Also redraws the tile, so the item must already be bound.
     */
    public final void setEditing(boolean editing) {
        this.editing = editing;
        updateBackground();
    }

    /**
     * In editing mode the tile gets the drawable background and the delete button is hidden.
     * Otherwise it gets the color background, and the delete button is shown unless this is the
     * placeholder item.
     */
    public final void updateBackground() {
        if (this.editing) {
            ImageView imageView = this.pageImage;
            Intrinsics.checkNotNull(imageView);
            imageView.setBackgroundResource(R.drawable.home_page_bk);
            ImageView imageView2 = this.deleteButton;
            Intrinsics.checkNotNull(imageView2);
            imageView2.setVisibility(View.GONE);
            return;
        }
        ImageView imageView3 = this.pageImage;
        Intrinsics.checkNotNull(imageView3);
        imageView3.setBackgroundColor(this.backgroundColor);
        if (this.newItem) {
            return;
        }
        ImageView imageView4 = this.deleteButton;
        Intrinsics.checkNotNull(imageView4);
        imageView4.setVisibility(View.VISIBLE);
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Changes the flag without touching views, so it can be used before bindView; updateBackground
     * shows the change later.
     */
    public final void setEditingSilently(boolean editing) {
        this.editing = editing;
    }

    /**
     * Ignores the editing flag, so calling it after updateBackground in editing mode makes the
     * delete button visible again on a regular page; updateBackground has to run afterwards to
     * hide it.
     */
    public final void updateButtonVisibility() {
        if (this.newItem) {
            ImageView imageView = this.newButton;
            Intrinsics.checkNotNull(imageView);
            imageView.setVisibility(View.VISIBLE);
            ImageView imageView2 = this.deleteButton;
            Intrinsics.checkNotNull(imageView2);
            imageView2.setVisibility(View.GONE);
            return;
        }
        ImageView imageView3 = this.newButton;
        Intrinsics.checkNotNull(imageView3);
        imageView3.setVisibility(View.GONE);
        ImageView imageView4 = this.deleteButton;
        Intrinsics.checkNotNull(imageView4);
        imageView4.setVisibility(View.VISIBLE);
    }

    /**
     * Rebinding to a recycled view replaces every view reference and overwrites the tags, so the
     * views no longer lead back to the previous item.
     */
    public final void bindView(View view, int position) {
        Intrinsics.checkNotNullParameter(view, "view");
        this.position = position;
        this.itemView = view;
        Intrinsics.checkNotNull(view);
        this.pageImage = (ImageView) view.findViewById(R.id.home_screen_item_page);
        View view2 = this.itemView;
        Intrinsics.checkNotNull(view2);
        this.deleteButton = (ImageView) view2.findViewById(R.id.home_screen_item_delete);
        View view3 = this.itemView;
        Intrinsics.checkNotNull(view3);
        this.newButton = (ImageView) view3.findViewById(R.id.home_screen_item_new);
        View view4 = this.itemView;
        Intrinsics.checkNotNull(view4);
        view4.setTag(this);
        ImageView imageView = this.pageImage;
        Intrinsics.checkNotNull(imageView);
        imageView.setTag(this);
        ImageView imageView2 = this.deleteButton;
        Intrinsics.checkNotNull(imageView2);
        imageView2.setTag(this);
        ImageView imageView3 = this.newButton;
        Intrinsics.checkNotNull(imageView3);
        imageView3.setTag(this);
    }

    /**
     * A null bitmap clears the preview instead of keeping an old image from a recycled view.
     */
    public final void updateImage() {
        if (this.bitmap == null) {
            ImageView imageView = this.pageImage;
            Intrinsics.checkNotNull(imageView);
            imageView.setImageDrawable(null);
        } else {
            ImageView imageView2 = this.pageImage;
            Intrinsics.checkNotNull(imageView2);
            imageView2.setImageBitmap(this.bitmap);
        }
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
}
