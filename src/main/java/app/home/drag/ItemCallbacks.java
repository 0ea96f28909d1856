package app.home.drag;

import android.view.View;

/**
 * Receives the taps, long-presses, drags and drops of the items on the home pages and the dock;
 * the meaning of each return value rests with the implementer.
 */
public interface ItemCallbacks {
    void onUnboundWidgetClicked(ItemInfo itemInfo);

    void onDragStarted(boolean fromPage, ItemInfo itemInfo, boolean isWidget, int pageId);

    boolean isPageValid(int pageId);

    int findPageIndex(int pageId, boolean isLibrary);

    void onItemDropped(ItemInfo itemInfo, boolean fromPlaceHolder, boolean animate, boolean withWait);

    void onItemSwapped(ItemInfo itemInfo, ItemInfo target, int pageIndex);

    void onItemClicked(ItemInfo itemInfo);

    void onItemLongClicked(View view, boolean isPlaceHolder);
}
