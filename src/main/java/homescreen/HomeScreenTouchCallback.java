package homescreen;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f_2;

/**
 * Drag callback for the page overview. Moves go to the adapter, while select and clear notices go
 * to the view holder when it implements ItemTouchListener.
 */
public final class HomeScreenTouchCallback extends f_2.f_3 {
    public static final Companion Companion = new Companion(null);
    private static final float defaultScale = 1.0f;
    private final ItemTouchListener adapter;

    public static final class Companion {
        private Companion() {
        }

        public Companion(y2.d_2 marker) {
            this();
        }
    }

    public HomeScreenTouchCallback(ItemTouchListener mAdapter) {
        super();
        y2.f_2.d(mAdapter, "mAdapter");
        this.adapter = mAdapter;
    }

    @Override // androidx.recyclerview.widget.f_2.f_3
    public boolean q() {
        return false;
    }

    @Override // androidx.recyclerview.widget.f_2.f_3
    public boolean r() {
        return false;
    }

    @Override // androidx.recyclerview.widget.f_2.f_3
    public int k(RecyclerView recyclerView, RecyclerView.d0_2 viewHolder) {
        y2.f_2.d(recyclerView, "recyclerView");
        y2.f_2.d(viewHolder, "viewHolder");
        return f_2.f_3.t(51, 0);
    }

    @Override // androidx.recyclerview.widget.f_2.f_3
    public int p(RecyclerView recyclerView, int draggingView, int dragOver, int dragVelocity, long time) {
        y2.f_2.d(recyclerView, "recyclerView");
        return super.p(recyclerView, draggingView, dragOver, dragVelocity, time);
    }

    @Override // androidx.recyclerview.widget.f_2.f_3
    public boolean y(RecyclerView recyclerView, RecyclerView.d0_2 source, RecyclerView.d0_2 target) {
        y2.f_2.d(recyclerView, "recyclerView");
        y2.f_2.d(source, "source");
        y2.f_2.d(target, "target");
        return this.adapter.onItemMoved(source.m(), target.m());
    }

    @Override // androidx.recyclerview.widget.f_2.f_3
    public void B(RecyclerView.d0_2 viewHolder, int direction) {
        y2.f_2.d(viewHolder, "viewHolder");
    }

    @Override // androidx.recyclerview.widget.f_2.f_3
    public void z(RecyclerView recyclerView, RecyclerView.d0_2 viewHolder, int fromPosition, RecyclerView.d0_2 target, int toPosition, int x, int y) {
        y2.f_2.d(recyclerView, "recyclerView");
        y2.f_2.d(viewHolder, "viewHolder");
        y2.f_2.d(target, "target");
        super.z(recyclerView, viewHolder, fromPosition, target, toPosition, x, y);
    }

    @Override // androidx.recyclerview.widget.f_2.f_3
    public void c(RecyclerView recyclerView, RecyclerView.d0_2 viewHolder) {
        y2.f_2.d(recyclerView, "recyclerView");
        y2.f_2.d(viewHolder, "viewHolder");
        // The base handling runs before the holder is notified.
        super.c(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchListener) {
            ((ItemTouchListener) viewHolder).onItemCleared(viewHolder.m());
        }
    }

    @Override // androidx.recyclerview.widget.f_2.f_3
    public void A(RecyclerView.d0_2 viewHolder, int actionState) {
        // State 0 is skipped. Only the other states notify the holder, and they do so before the
        // base class runs.
        if (actionState != 0 && (viewHolder instanceof ItemTouchListener)) {
            ((ItemTouchListener) viewHolder).onItemSelected(viewHolder.m());
        }
        super.A(viewHolder, actionState);
    }
}
