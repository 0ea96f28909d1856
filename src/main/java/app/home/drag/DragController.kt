package app.home.drag

/** Knows the items shown on each home page and in the dock, and the item that is picked up. */
class DragController {
    /** The items by page index; the dock's are under [DOCK]. */
    private val items = HashMap<Int, MutableList<ItemInfo>>()
    var dragItemRef: ItemInfo? = null
    /** True while an item is dragged. */
    var isActive = false
        private set

    private fun key(isDock: Boolean, page: Int) = if (isDock) DOCK else page

    fun addItem(info: ItemInfo, isDock: Boolean, page: Int) {
        items.getOrPut(key(isDock, page)) { ArrayList() }.add(info)
    }

    fun removeItem(info: ItemInfo, isDock: Boolean, page: Int) {
        items[key(isDock, page)]?.remove(info)
    }

    fun clearItems(isDock: Boolean, page: Int) {
        items.remove(key(isDock, page))
    }

    /** Puts every item of a page back at its cell after the page's cell size changed. */
    fun layoutRow(pageIndex: Int) {
        for (info in items[pageIndex].orEmpty()) {
            info.minSpanX = info.cellX
            info.minSpanY = info.cellY
            (info.hostView?.parent as? HomeWorkspace)?.moveItem(info, false, false)
        }
    }

    private companion object {
        const val DOCK = Int.MIN_VALUE
    }
}
