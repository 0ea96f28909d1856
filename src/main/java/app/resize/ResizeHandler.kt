package app.resize

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.RelativeLayout
import app.gl.dialogs.R
import app.home.drag.DragController
import app.home.drag.ItemDao
import app.home.drag.ItemInfo
import g.app.gl.al.views.MyAbsoluteLayout

/**
 * Touch listener shared by the eight handles of a resize overlay drawn over one grid item. It
 * tracks the overlay edges as pixel offsets and the item as a cell span and position. New bounds
 * are committed only when the drag controller accepts them.
 */
class ResizeHandler(
    private val context: Context,
    private val host: RelativeLayout,
    private val itemInfo: ItemInfo,
    private val dragController: DragController,
    private val cellWidth: Int,
    private val cellHeight: Int,
    private val rowCount: Int,
    private val colCount: Int,
    private val topOffset: Int,
) : View.OnTouchListener {

    // Visual overlay view drawn over the widget while editing
    private lateinit var overlay: View

    // Live pixel offsets of the overlay edges from the host edges
    private var left: Int = 0
    private var top: Int = 0
    private var right: Int = 0
    private var bottom: Int = 0

    /**
     * The host view must be a ViewGroup with MyAbsoluteLayout.LayoutParams and at least one child,
     * because applyResize casts and resizes both.
     */
    private val itemView: ViewGroup = itemInfo.hostView as ViewGroup

    // Current span and cell position (updated during drag)
    private var spanCols: Int = itemInfo.spanX
    private var spanRows: Int = itemInfo.spanY
    private var leftCell: Int = itemInfo.cellX
    private var topCell: Int = itemInfo.cellY

    // Span and cell position at the start of a drag, updated on ACTION_UP or ACTION_CANCEL; used to compute deltas
    private var origSpanCols: Int = spanCols
    private var origSpanRows: Int = spanRows
    private var origLeftCell: Int = leftCell
    private var origTopCell: Int = topCell

    // Largest allowed edge offsets (pixels), so the overlay keeps at least one cell
    private var maxTop: Int = 0
    private var maxLeft: Int = 0

    // Current drag start coordinates (raw finger position)
    private var startRawX: Float = 0f
    private var startRawY: Float = 0f

    // Host canvas dimensions
    private var hostWidth: Int = 0
    private var hostHeight: Int = 0

    // Pending (not-yet-applied) left/top cell positions
    private var pendingLeftCell: Int = 0
    private var pendingTopCell: Int = 0

    // Inset subtracted from each side of the overlay padding
    private val handleInset: Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        15f,
        context.resources.displayMetrics
    ).toInt()

    /**
     * This must stay below the property initializers it reads (spans, cell fields, handleInset).
     * If moved above them, setupHandles would see those properties still at zero.
     */
    init {
        setupHandles()
    }

    // Setup

    /** Inflates the resize overlay, positions it over the item, and wires up handle touch listeners. */
    private fun setupHandles() {
        overlay = LayoutInflater.from(context).inflate(R.layout.widget_resize, null, false)
        // -1 is MATCH_PARENT, so the overlay covers the whole host and its padding alone frames
        // the item.
        host.addView(overlay, RelativeLayout.LayoutParams(-1, -1))

        // The host must already be laid out. Before layout, width and height read as 0 and the
        // right/bottom offsets come out negative.
        hostHeight = host.height
        hostWidth = host.width
        left = itemInfo.cellX * cellWidth
        top = itemInfo.cellY * cellHeight + topOffset
        // For example, hostWidth 1080, cellX 1, cellWidth 200 and span 2 give left 200 and right
        // 1080 - 200 - 400 = 480.
        right = hostWidth - left - (origSpanCols * cellWidth)
        bottom = hostHeight - top - (origSpanRows * cellHeight)

        updatePadding()

        overlay.findViewWithTag<View>("left").setOnTouchListener(this)
        overlay.findViewWithTag<View>("top").setOnTouchListener(this)
        overlay.findViewWithTag<View>("right").setOnTouchListener(this)
        overlay.findViewWithTag<View>("bottom").setOnTouchListener(this)
        overlay.findViewWithTag<View>("leftTop").setOnTouchListener(this)
        overlay.findViewWithTag<View>("leftBottom").setOnTouchListener(this)
        overlay.findViewWithTag<View>("rightTop").setOnTouchListener(this)
        overlay.findViewWithTag<View>("rightBottom").setOnTouchListener(this)
        dragController.resumeDrag(itemInfo)
    }

    // Resize handlers

    // Bottom edge: adjust spanRows

    private fun onBottomDrag(event: MotionEvent) {
        val validRows = computeRowSpan(event)
        if (validRows == -1) return
        // A refused move leaves the span unchanged, even though the overlay offsets and padding
        // have already moved.
        if (dragController.updateDragPosition(leftCell, topCell, spanCols, validRows)) {
            spanRows = validRows
            applyResize()
        }
    }

    // Column Spans

    /** Computes new column span when the left edge is dragged. Returns -1 if invalid/unchanged. */
    private fun computeLeftColSpan(event: MotionEvent): Int {
        // event.x is in the touched handle's own coordinates, so each MOVE adds the finger's
        // offset from the handle rather than from the drag start.
        left = (left + event.x).toInt()
        // Past the limit set on ACTION_DOWN, the offset is pinned and the move is ignored.
        if (left > maxLeft) { left = maxLeft; return -1 }
        val dxPx = startRawX - event.rawX
        // Cells are counted from the raw start point and rounded. With cellWidth 100, a 130px drag
        // counts as 1 cell and a 160px drag as 2.
        val dxCells = Math.abs(Math.round(dxPx / cellWidth))
        updatePadding()

        // Dragging left makes dxPx positive, which grows the span and moves the left cell left.
        // For example, span 3 at cell 2 dragged one cell left becomes span 4 at cell 1.
        val newCols = if (dxPx < 0) origSpanCols - dxCells else origSpanCols + dxCells
        pendingLeftCell = if (dxPx < 0) origLeftCell + dxCells else origLeftCell - dxCells

        // The span never drops below one column, and the left cell never goes below zero; a left
        // cell clamped at zero keeps the right edge where it was.
        val validCols = if (newCols <= 0) 1 else if (pendingLeftCell < 0) newCols + pendingLeftCell else newCols
        val validLeft = if (pendingLeftCell < 0) 0 else pendingLeftCell
        pendingLeftCell = validLeft

        // An overflowing left-edge move is rejected outright. The right edge instead clamps the
        // span to fit.
        if (validCols + validLeft > colCount) return -1
        // Returns -1 when nothing changed, so the drag controller is only asked about real
        // changes.
        return if (spanCols != validCols || leftCell != validLeft) validCols else -1
    }

    /** Computes new column span when the right edge is dragged. Returns -1 if invalid/unchanged. */
    private fun computeRightColSpan(event: MotionEvent): Int {
        right = (right - event.x).toInt()
        // The right edge shares maxLeft, which ACTION_DOWN sets from the left offset for
        // right-side handles.
        if (right > maxLeft) { right = maxLeft; return -1 }
        val dxPx = startRawX - event.rawX
        val dxCells = Math.abs(Math.round(dxPx / cellWidth))
        updatePadding()

        var validCols = if (dxPx < 0) origSpanCols + dxCells else origSpanCols - dxCells
        if (validCols <= 0) validCols = 1
        // The span is clamped so the item ends at the last column.
        if (validCols + leftCell > colCount) validCols = colCount - leftCell
        return if (validCols != spanCols) validCols else -1
    }

    // Top/Bottom Row Span

    /** Computes new row span when the top edge is dragged. Returns -1 if invalid/unchanged. */
    private fun computeTopRowSpan(event: MotionEvent): Int {
        // This mirrors computeLeftColSpan on the vertical axis.
        top = (top + event.y).toInt()
        if (top > maxTop) { top = maxTop; return -1 }
        val dyPx = startRawY - event.rawY
        val dyCells = Math.abs(Math.round(dyPx / cellHeight))
        updatePadding()

        val newRows = if (dyPx < 0) origSpanRows - dyCells else origSpanRows + dyCells
        pendingTopCell = if (dyPx < 0) origTopCell + dyCells else origTopCell - dyCells

        val validRows = if (newRows <= 0) 1 else if (pendingTopCell < 0) newRows + pendingTopCell else newRows
        val validTop = if (pendingTopCell < 0) 0 else pendingTopCell
        pendingTopCell = validTop

        if (validRows + validTop > rowCount) return -1
        return if (spanRows != validRows || topCell != validTop) validRows else -1
    }

    /** Computes new row span when the bottom edge is dragged. Returns -1 if invalid/unchanged. */
    private fun computeRowSpan(event: MotionEvent): Int {
        val dyPx = startRawY - event.rawY
        val dyCells = Math.abs(Math.round(dyPx / cellHeight))
        bottom = (bottom - event.y).toInt()
        if (bottom > maxTop) { bottom = maxTop; return -1 }
        updatePadding()
        var validRows = if (dyPx < 0) origSpanRows + dyCells else origSpanRows - dyCells
        if (validRows <= 0) validRows = 1
        // The span is clamped so the item ends at the last row.
        if (validRows + topCell > rowCount) validRows = rowCount - topCell
        return if (validRows != spanRows) validRows else -1
    }

    // Diagonal resize onLeftTopDrag/onLeftBottomDrag/onRightTopDrag/onRightBottomDrag

    private fun onLeftTopDrag(event: MotionEvent) {
        val validRows = computeTopRowSpan(event)
        val validCols = computeLeftColSpan(event)
        if (validRows == -1 && validCols == -1) {
            // The pending cells are reset to the committed ones so that a rejected move does not
            // carry a stale position into the next one.
            pendingTopCell = topCell
            pendingLeftCell = leftCell
            return
        }
        // When only one axis changed, the other keeps its current span and cell.
        val cols = if (validCols == -1) { pendingLeftCell = leftCell; spanCols } else validCols
        val rows = if (validRows == -1) { pendingTopCell = topCell; spanRows } else validRows
        if (dragController.updateDragPosition(pendingLeftCell, pendingTopCell, cols, rows)) {
            spanRows = rows; topCell = pendingTopCell
            spanCols = cols; leftCell = pendingLeftCell
            applyResize()
        }
    }

    private fun onLeftBottomDrag(event: MotionEvent) {
        val validCols = computeLeftColSpan(event)
        val validRows = computeRowSpan(event)
        if (validCols == -1 && validRows == -1) {
            pendingLeftCell = leftCell
            return
        }
        val cols = if (validCols == -1) { pendingLeftCell = leftCell; spanCols } else validCols
        val rows = if (validRows == -1) spanRows else validRows
        if (dragController.updateDragPosition(pendingLeftCell, topCell, cols, rows)) {
            spanCols = cols; leftCell = pendingLeftCell
            spanRows = rows
            applyResize()
        }
    }

    private fun onRightTopDrag(event: MotionEvent) {
        val validCols = computeRightColSpan(event)
        val validRows = computeTopRowSpan(event)
        if (validCols == -1 && validRows == -1) {
            pendingTopCell = topCell
            return
        }
        val cols = if (validCols == -1) spanCols else validCols
        val rows = if (validRows == -1) { pendingTopCell = topCell; spanRows } else validRows
        if (dragController.updateDragPosition(leftCell, pendingTopCell, cols, rows)) {
            spanCols = cols; spanRows = rows
            topCell = pendingTopCell
            applyResize()
        }
    }

    private fun onRightBottomDrag(event: MotionEvent) {
        val validCols = computeRightColSpan(event)
        val validRows = computeRowSpan(event)
        if (validCols == -1 && validRows == -1) return
        val cols = if (validCols == -1) spanCols else validCols
        val rows = if (validRows == -1) spanRows else validRows
        if (dragController.updateDragPosition(leftCell, topCell, cols, rows)) {
            spanCols = cols; spanRows = rows
            applyResize()
        }
    }

    // Single edge resize

    private fun onLeftDrag(event: MotionEvent) {
        val validCols = computeLeftColSpan(event)
        if (validCols == -1) {
            pendingLeftCell = leftCell
            return
        }
        if (dragController.updateDragPosition(pendingLeftCell, topCell, validCols, spanRows)) {
            spanCols = validCols; leftCell = pendingLeftCell
            applyResize()
        }
    }

    private fun onTopDrag(event: MotionEvent) {
        val validRows = computeTopRowSpan(event)
        if (validRows == -1) {
            pendingTopCell = topCell
            return
        }
        if (dragController.updateDragPosition(leftCell, pendingTopCell, spanCols, validRows)) {
            spanRows = validRows; topCell = pendingTopCell
            applyResize()
        }
    }

    private fun onRightDrag(event: MotionEvent) {
        val validCols = computeRightColSpan(event)
        if (validCols == -1) return
        if (dragController.updateDragPosition(leftCell, topCell, validCols, spanRows)) {
            spanCols = validCols
            applyResize()
        }
    }

    // Helpers

    /** Applies the current [left]/[top]/[right]/[bottom] offsets, less the inset, as overlay padding. */
    private fun updatePadding() {
        // Each padding is 15dp smaller than its offset, so the content area extends that far past
        // the item on every side.
        overlay.setPadding(
            left - handleInset,
            top - handleInset,
            right - handleInset,
            bottom - handleInset
        )
    }

    /** Animates the overlay to the item's current grid-aligned bounds. */
    private fun animateToCell() {
        // The animation starts from the current, possibly off-grid, pixel offsets.
        val startLeft = left
        val startTop = top
        val startRight = right
        val startBottom = bottom

        // The target offsets are the grid-aligned bounds, using the same formula as setupHandles.
        left = leftCell * cellWidth
        top = topCell * cellHeight + topOffset
        right = hostWidth - left - (spanCols * cellWidth)
        bottom = hostHeight - top - (spanRows * cellHeight)

        val dLeft = left - startLeft
        val dTop = top - startTop
        val dRight = right - startRight
        val dBottom = bottom - startBottom

        // Each frame interpolates linearly over 200 ms. For example, left going from 130 to 200 is
        // 165 at t = 0.5.
        overlay.startAnimation(object : Animation() {
            override fun applyTransformation(t: Float, transformation: Transformation) {
                left = startLeft + (dLeft * t).toInt()
                top = startTop + (dTop * t).toInt()
                right = startRight + (dRight * t).toInt()
                bottom = startBottom + (dBottom * t).toInt()
                updatePadding()
            }
        }.apply { duration = 200 })
    }

    /** Pushes the updated span/position into the live widget view, then notifies the drag controller. */
    private fun applyResize() {
        val w = spanCols * cellWidth
        val h = spanRows * cellHeight
        val lp = itemView.layoutParams as MyAbsoluteLayout.LayoutParams
        lp.width = w; lp.height = h
        // The item margins leave out topOffset, which is only added to the overlay offsets. For
        // example, leftCell 2 and cellWidth 100 give leftMargin 200.
        lp.leftMargin = leftCell * cellWidth
        lp.topMargin = topCell * cellHeight
        itemView.layoutParams = lp
        // The first child is resized to the same pixel size as the item.
        itemView.getChildAt(0).layoutParams =
            RelativeLayout.LayoutParams(w, h)
        syncItemInfo()
        dragController.updateGhostTargets()
    }

    /** Writes the updated span and cell position back into [itemInfo] and persists it. */
    private fun syncItemInfo() {
        itemInfo.cellX = leftCell; itemInfo.cellY = topCell
        itemInfo.targetCellX = leftCell; itemInfo.targetCellY = topCell
        itemInfo.savedCellX = leftCell; itemInfo.savedCellY = topCell
        itemInfo.spanX = spanCols; itemInfo.spanY = spanRows
        ItemDao.INSTANCE.updateItem(itemInfo)
    }

    // Touch dispatch

    /**
     * Master touch listener for all 8 resize handles (4 straight edges + 4 corners).
     * On DOWN: records the start position and the offset limits.
     * On MOVE: routes drag to the appropriate edge or diagonal handler.
     * On UP or CANCEL: stores the new span and cell position and animates the overlay via [animateToCell].
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startRawX = event.rawX
                startRawY = event.rawY
                // Using the smaller cell dimension, each limit keeps at least that many pixels
                // between opposite overlay edges.
                val cellSize = minOf(cellHeight, cellWidth)
                // Tags must be Strings, or the cast throws. Only the limit for the axis a handle
                // moves is updated.
                when (v.tag as String) {
                    "left",       -> { maxLeft = hostWidth - right - cellSize }
                    "top",        -> { maxTop = hostHeight - bottom - cellSize }
                    "right",      -> { maxLeft = hostWidth - left - cellSize }
                    "bottom",     -> { maxTop = hostHeight - top - cellSize }
                    "leftTop",    -> { maxLeft = hostWidth - right - cellSize;  maxTop = hostHeight - bottom - cellSize }
                    "leftBottom", -> { maxLeft = hostWidth - right - cellSize;  maxTop = hostHeight - top - cellSize }
                    "rightTop",   -> { maxLeft = hostWidth - left - cellSize;   maxTop = hostHeight - bottom - cellSize }
                    "rightBottom" -> { maxLeft = hostWidth - left - cellSize;   maxTop = hostHeight - top - cellSize }
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The committed span and cell become the baseline from which the next drag's
                // deltas are counted.
                origSpanRows = spanRows
                origSpanCols = spanCols
                origTopCell = topCell
                origLeftCell = leftCell
                itemInfo.spanY = origSpanRows
                itemInfo.spanX = spanCols
                itemInfo.cellY = topCell
                itemInfo.cellX = leftCell
                // The overlay snaps to the grid only on release or cancel; during a drag it
                // follows the finger.
                animateToCell()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                when (v.tag as String) {
                    "left"        -> onLeftDrag(event)
                    "top"         -> onTopDrag(event)
                    "right"       -> onRightDrag(event)
                    "bottom"      -> onBottomDrag(event)
                    "leftTop"     -> onLeftTopDrag(event)
                    "leftBottom"  -> onLeftBottomDrag(event)
                    "rightTop"    -> onRightTopDrag(event)
                    "rightBottom" -> onRightBottomDrag(event)
                }
                return true
            }
        }
        // Any other action, such as a secondary pointer, is not consumed.
        return false
    }
}
