/*
 * Shows home screen pages in a RecyclerView and keeps three things in step: the items list, each
 * item's stored position and ItemDao page storage. Below AppSettings.pageLimit the last entry is a
 * placeholder that acts as an add tile. Tapping a page makes it the main page, saved under
 * MAINHOMEPAGE as its position. A long press starts a drag through the ItemTouchHelper, and
 * onItemMoved then swaps neighbours step by step. Removals, additions and moves set the flag read
 * by isModified.
 */
package homescreen

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.home.drag.ItemDao
import app.gl.dialogs.AppSettings
import app.gl.dialogs.ErrorLogger
import app.gl.dialogs.R
import java.util.Collections

class HomeScreenAdapter(private val items: MutableList<HomeScreenItem>, private val itemWidth: Int, private val itemHeight: Int) : RecyclerView.Adapter<HomeScreenAdapter.HomeViewHolder>(), ItemTouchListener {

    private var touchHelper: ItemTouchHelper? = null

    private var modified = false

    private fun appendAddItem() {
        // Assumes a non-empty list. The placeholder counts toward the limit: with pageLimit 4,
        // three pages gain a placeholder as the fourth entry, while four entries gain none.
        val lastItem = items[items.size - 1]
        if (lastItem.isNewItem()) {
            return
        }
        val pageLimit = AppSettings.pageLimit
        if (items.size < pageLimit) {
            val item = HomeScreenItem()
            item.setNewItem(true)
            item.setBitmap(null)
            items.add(item)
            notifyItemInserted(items.size - 1)
        }
    }

    private fun saveMainPage() {
        // Every editing item is written, so the last one wins; with none editing, the stored value
        // stays.
        for (item in items) {
            if (item.isEditing()) {
                AppSettings.prefs.edit().putInt("MAINHOMEPAGE", item.getPosition()).apply()
            }
        }
    }

    private fun selectHomePage(item: HomeScreenItem): Boolean {

        // Placeholders return false so the click listener adds a page instead.
        if (item.isNewItem()) {
            return false
        }
        if (item.isEditing()) {
            return true
        }

        item.setEditing(true)

        val selectedMainPage = AppSettings.prefs.getInt("MAINHOMEPAGE", 0)

        // The stored index is range-checked because removals can shrink the list. Example: with 2
        // stored, tapping position 0 marks that item, clears items[2] and stores 0.
        if (items.size > selectedMainPage) {
            items[selectedMainPage].setEditing(false)
        }

        AppSettings.prefs.edit().putInt("MAINHOMEPAGE", item.getPosition()).apply()
        return true
    }

    private fun applySize(layout: RelativeLayout) {
        val layoutParams = layout.layoutParams
        layoutParams.height = itemHeight
        layoutParams.width = itemWidth
    }

    fun removeItem(index: Int) {
        try {
            modified = true
            val removedItem = items[index]
            // Any exception, including a bad index, is logged and the remaining steps are skipped.
            ItemDao.INSTANCE.deletePage(removedItem.getPageNumber())
            items.removeAt(index)
            notifyItemRemoved(index)
            appendAddItem()
            // Entries from index to the end, including one just appended, drop their position by
            // one; saveMainPage then stores the main page's new position.
            var i = index
            val s = items.size
            while (i < s) {
                items[i].setPosition(items[i].getPosition() - 1)
                i++
            }
            saveMainPage()
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
        }

    }

    fun onAddItemClicked() {
        // Turns the last entry, the placeholder, into a page. It is unflagged before
        // appendAddItem, which would otherwise return early. The page number comes from
        // ItemDao.createPage.
        if(items.size <= AppSettings.pageLimit){
            val item = items[items.size-1]
            item.setNewItem(false)
            item.updateButtonVisibility()
            appendAddItem()
            item.setPageNumber(ItemDao.INSTANCE.createPage())
            modified = true
        }
    }

    fun setItemTouchHelper(itemTouchHelper: ItemTouchHelper) {
        touchHelper = itemTouchHelper
    }

    fun isModified() = modified

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        try {
            val item = items[position]
            item.bindView(holder.getHostLayout(), position)
            applySize(holder.getHostLayout())
            item.updateImage()
            // The click listeners read the HomeScreenItem from the clicked view's tag. Bind
            // failures are logged, leaving the holder partly set up.
            item.getDeleteButton()!!.setOnClickListener(ItemClickListener())
            item.getPageImage()!!.setOnClickListener(ItemClickListener())
            item.updateButtonVisibility()
            item.getPageImage()!!.setOnLongClickListener(ItemLongClickListener(holder))
            item.updateBackground()
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = HomeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.home_screen_item, parent, false))

    override fun onItemSelected(position: Int) {

    }

    override fun onItemCleared(position: Int) {

    }

    override fun onItemMoved(fromPosition: Int, toPosition: Int): Boolean {

        try {
            val fromItem = items[fromPosition]
            val toItem = items[toPosition]
            // Moves to or from the placeholder are refused, which keeps it last.
            if (fromItem.isNewItem() || toItem.isNewItem()) {
                return false
            }
            modified = true
            // Neighbours are swapped one step at a time, both in storage and in the list. Example:
            // moving 0 to 2 swaps 0 with 1, then 1 with 2, so the dragged page ends at 2 and the
            // others move up.
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    val moving = items[i]
                    val neighbour = items[i+1]
                    ItemDao.INSTANCE.swapPages(moving.getPageNumber(), neighbour.getPageNumber())
                    moving.setPosition(i+1)
                    neighbour.setPosition(i)
                    Collections.swap(items, i, i+1)
                }
            } else if (toPosition + 1 <= fromPosition) {
                // Example: moving 3 to 1 swaps 3 with 2, then 2 with 1; equal positions swap
                // nothing.
                for (i in fromPosition downTo toPosition + 1) {
                    val moving = items[i]
                    val neighbour = items[i-1]
                    ItemDao.INSTANCE.swapPages(moving.getPageNumber(), neighbour.getPageNumber())
                    moving.setPosition(i-1)
                    neighbour.setPosition(i)
                    Collections.swap(items, i, i-1)
                }
            }
            notifyItemMoved(fromPosition, toPosition)
            saveMainPage()
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
            return false
        }
        return true
    }

    override fun getItemCount() = items.size

    inner class HomeViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), ItemTouchListener {

        private val hostLayout: RelativeLayout = itemView.findViewById(R.id.home_screen_item_host)

        fun getHostLayout() = hostLayout

        /**
         * Enlarges the dragged row to 110% over 200 ms; onItemCleared scales it back.
         */
        override fun onItemSelected(position: Int) {
            val set = AnimatorSet()
            set.play(ObjectAnimator.ofPropertyValuesHolder(itemView, PropertyValuesHolder.ofFloat("scaleX", 1.1f), PropertyValuesHolder.ofFloat("scaleY", 1.1f)).setDuration(200))
            set.start()
        }

        override fun onItemCleared(position: Int) {
            val set = AnimatorSet()
            set.play(ObjectAnimator.ofPropertyValuesHolder(itemView, PropertyValuesHolder.ofFloat("scaleX", 1.0f), PropertyValuesHolder.ofFloat("scaleY", 1.0f)).setDuration(200))
            set.start()
        }

        override fun onItemMoved(fromPosition: Int, toPosition: Int): Boolean {
            return false
        }
    }



    private inner class ItemClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            // Delete removes by the item's stored position, used as the list index. Other taps
            // select the page, or add a page when the tapped item is the placeholder.
            if (v.id == R.id.home_screen_item_delete) {
                val childItem = v.tag as HomeScreenItem
                removeItem(childItem.getPosition())
                return
            }
            val item = v.tag as HomeScreenItem
            if (!selectHomePage(item)) {
                onAddItemClicked()
            }
        }
    }

    private inner class ItemLongClickListener(private val holder: HomeViewHolder) : View.OnLongClickListener {

        override fun onLongClick(v: View): Boolean {
            val item = v.tag as HomeScreenItem
            // Placeholders consume the long press without dragging. setItemTouchHelper must be
            // called first, since touchHelper is dereferenced with !!.
            if (item.isNewItem()) {
                return true
            }
            touchHelper!!.startDrag(holder)
            return true
        }
    }
}
