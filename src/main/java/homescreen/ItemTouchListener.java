package homescreen;

/**
 * Callbacks for a drag: a move between two positions, and the selection and release of an item.
 */
public interface ItemTouchListener {
    boolean onItemMoved(int fromPosition, int toPosition);

    void onItemCleared(int position);

    void onItemSelected(int position);
}
