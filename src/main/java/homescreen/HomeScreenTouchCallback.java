/*
 * Configures ItemTouchHelper for drag-only reordering: items move in all four directions, swipe is
 * off, and a long press does not start a drag. Moves go through ItemTouchListener to the adapter
 * given at construction. Selection and release go to the view holder, and only when the holder
 * implements that interface.
 */
package homescreen;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class HomeScreenTouchCallback extends ItemTouchHelper.Callback {
    public static final Companion Companion = new Companion(null);
    private static final float defaultScale = 1.0f;
    private final ItemTouchListener adapter;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public HomeScreenTouchCallback(ItemTouchListener mAdapter) {
        super();
        Intrinsics.checkNotNullParameter(mAdapter, "mAdapter");
        this.adapter = mAdapter;
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public boolean isLongPressDragEnabled() {
        // A long press alone starts nothing; drags need startDrag on the helper.
        return false;
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
        // All four drag directions suit a grid; the swipe flags are 0, matching the disabled
        // swipe.
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0);
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int draggingView, int dragOver, int dragVelocity, long time) {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        return super.interpolateOutOfBoundsScroll(recyclerView, draggingView, dragOver, dragVelocity, time);
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(target, "target");
        // Returning true tells the helper the move happened, so it follows with onMoved; false
        // leaves the item where it was.
        return this.adapter.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Not reached, since no swipe directions are allowed.
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPosition, RecyclerView.ViewHolder target, int toPosition, int x, int y) {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
        Intrinsics.checkNotNullParameter(target, "target");
        super.onMoved(recyclerView, viewHolder, fromPosition, target, toPosition, x, y);
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
        // The base class resets the view's drag state first; the position passed on can be
        // NO_POSITION (-1) if the item left the adapter meanwhile.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchListener) {
            ((ItemTouchListener) viewHolder).onItemCleared(viewHolder.getAdapterPosition());
        }
    }

    @Override // androidx.recyclerview.widget.ItemTouchHelper.Callback
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state is skipped. Only the other states notify the holder, and they do so before
        // the base class runs.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && (viewHolder instanceof ItemTouchListener)) {
            ((ItemTouchListener) viewHolder).onItemSelected(viewHolder.getAdapterPosition());
        }
        // Runs in every state, including idle, when the holder is null.
        super.onSelectedChanged(viewHolder, actionState);
    }
}
