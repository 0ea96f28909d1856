package dragcontrol;

import android.view.View;

import app.gl.dialogs.AppItem;

/**
 * What the grid of an open folder (DragGridView) and its DragScrollController report to the
 * folder.
 */

public interface DragListener {

    /**
     * The apps of folder folderId were put in a new order and stored.
     */
    void onFolderReordered(String folderId);

    void onItemClicked(AppItem item);

    /**
     * origPos is the item's column when the drag began, unchanged by later moves.
     */
    void onItemDropped(AppItem item, int origPos);

    /**
     * Called before the item's column is set to endPos.
     */
    void onItemMoved(int origPos, int endPos);

    /**
     * dragView is the copy of the app's view that follows the finger.
     */
    void onDragStarted(View dragView);

    void onItemLongClicked(View view);

    void onDragCancelled(DragScrollController dragScrollController);
}
