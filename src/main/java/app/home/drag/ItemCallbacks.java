package app.home.drag;

import android.view.View;

/**
 * Receives item add, drag, drop, swap and removal events; the meaning of each return value rests
 * with the implementer.
 */
public interface ItemCallbacks {
    void onItemAdded(ItemInfo itemInfo);

    void onDragStarted(boolean fromPage, ItemInfo itemInfo, boolean draggedOnWidget, int pageId);

    boolean isPageValid(int pageId);

    int findPageIndex(int pageId, boolean isLibrary);

    void onItemDropped(ItemInfo itemInfo, boolean fromPlaceHolder, boolean animate, boolean withWait);

    void onItemSwapped(ItemInfo itemInfo, ItemInfo itemInfo2, int level);

    void onItemRemoved(ItemInfo itemInfo);

    void onViewStateChanged(View view, boolean fromLeftOrTop);
}
