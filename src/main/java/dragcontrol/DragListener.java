package dragcontrol;

import android.view.View;

import app.gl.dialogs.AppItem;

/**
 * @intent Allows the app to get input from DragScrollController
 */

public interface DragListener {

    void showMessage(String testMessage);

    void onItemHovered(AppItem item2);

    /**
     * origPos is the item's column when the drag began, unchanged by later moves.
     */
    void onItemDropped(AppItem item2, int origPos);

    /**
     * Called before the item's column is set to endPos.
     */
    void onItemMoved(int origPos, int endPos);

    void onViewAttached(View verticalIndicator);

    void onViewDetached(View verticalIndicator);

    void onDragCancelled(DragScrollController dragScrollController);
}
