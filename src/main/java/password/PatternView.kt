package password

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import app.gl.dialogs.R

/**
 * The pattern lock: a 3x3 grid of dots, numbered 1 to 9 row by row. A finger joins dots; lifting it
 * enters the joined dots as a string such as "1478".
 */
class PatternView(context: Context) : LockView(context) {
    override val promptRes = R.string.lock_draw_pattern
    override val wrongRes = R.string.lock_wrong_pattern

    private val path = ArrayList<Int>()
    private var fingerX = -1f
    private var fingerY = -1f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** The grid, square and centred in the space it gets. */
    val grid: View = object : View(context) {
        override fun onDraw(canvas: Canvas) = drawGrid(canvas, this)
        override fun onTouchEvent(event: MotionEvent) = onGridTouch(event, this)
    }

    init {
        addEntryView()
    }

    override fun entryView() = grid

    override fun clearEntry() {
        path.clear()
        fingerX = -1f
        grid.invalidate()
    }

    override fun onColorsChanged(text: Int) = grid.invalidate()

    private fun cellSize(view: View) = minOf(view.width, view.height) / 3f

    private fun center(view: View, cell: Int, x: Boolean): Float {
        val size = cellSize(view)
        val index = if (x) cell % 3 else cell / 3
        val offset = ((if (x) view.width else view.height) - size * 3) / 2
        return offset + size * (index + 0.5f)
    }

    private fun onGridTouch(event: MotionEvent, view: View): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                path.clear()
                addCellAt(view, event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> addCellAt(view, event.x, event.y)
            MotionEvent.ACTION_UP -> {
                addCellAt(view, event.x, event.y)
                fingerX = -1f
                if (path.isNotEmpty()) enter(path.joinToString("") { (it + 1).toString() })
            }
            MotionEvent.ACTION_CANCEL -> clearEntry()
        }
        view.invalidate()
        return true
    }

    /** Joins the dot under the finger, if it is not joined yet. */
    private fun addCellAt(view: View, x: Float, y: Float) {
        fingerX = x
        fingerY = y
        val radius = cellSize(view) * 0.35f
        for (cell in 0 until 9) {
            val dx = x - center(view, cell, true)
            val dy = y - center(view, cell, false)
            if (dx * dx + dy * dy <= radius * radius && cell !in path) {
                path.add(cell)
                buzz()
            }
        }
    }

    private fun drawGrid(canvas: Canvas, view: View) {
        val size = cellSize(view)
        paint.color = accent
        paint.strokeWidth = size / 20
        val shown = if (hideTrail) emptyList() else path
        for (i in 1 until shown.size) {
            canvas.drawLine(center(view, shown[i - 1], true), center(view, shown[i - 1], false), center(view, shown[i], true), center(view, shown[i], false), paint)
        }
        if (shown.isNotEmpty() && fingerX >= 0) {
            canvas.drawLine(center(view, shown.last(), true), center(view, shown.last(), false), fingerX, fingerY, paint)
        }
        for (cell in 0 until 9) {
            canvas.drawCircle(center(view, cell, true), center(view, cell, false), size * (if (cell in shown) 0.16f else 0.08f), paint)
        }
    }
}
