/*
 * Shows a themed dialog where the user picks a column count, and for "home" and "view" also a row
 * count, while a GridView previews the grid as numbered placeholder cells. The constructor builds
 * and shows the dialog at once. It sets picker ranges and host view sizes for the given type, then
 * fills the preview. Each later picker change rebuilds the preview through populateGrid. Cell
 * sizes live in shared fields that populateGrid writes and the adapter applies once per rebuild,
 * guarded by needsLayout. Any cancel, including the OK button, reports both the starting and the
 * final values to the listener.
 */
package app.gl.dialogs

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import g.app.gl.al.numberpicker.HorizontalNumberPicker
import g.app.gl.al.numberpicker.NumberPicker

/**
 * type picks the layout rules: "home", "view", "viewges", "dock" and "folder" each have a branch,
 * and any other string falls into the default branches.
 */
class GridPickerDialog(private val context: Context, private val type: String, rows: Int, columns: Int, private val listener: OnResultListener) {
    private var rowsValue = rows
    /**
     * The starting rows and columns are kept unchanged so the listener can compare them with the
     * final picks.
     */
    private val initialRows = rows
    private var columnsValue = columns
    private val initialColumns = columns
    private val columnsPicker: HorizontalNumberPicker
    private val rowsPicker: NumberPicker
    private val gridView: GridView
    private val gridHost: LinearLayout
    /**
     * minSize caps the cell height for "home" and "view", and totalSize is the pixel width that
     * "dock" and "folder" divide among their cells.
     */
    private val minSize: Int
    private val totalSize: Int
    /**
     * cellSize is set once in the constructor for "viewges" and "dock", and recomputed by
     * populateGrid for "home", "view" and "folder"; otherwise it stays 0.
     */
    private var cellSize = 0
    private var dialog: AlertDialog? = null
    private var cellWidth = 0
    private var gridParams: LinearLayout.LayoutParams? = null
    /**
     * When true, the next item view the adapter creates builds a fresh LayoutParams from cellWidth
     * and cellSize.
     */
    private var needsLayout = false

    init {
        // A stored THEME of 0 selects the light device theme, and any other value selects dark.
        val themeRes: Int = if (AppSettings.prefs.getInt("THEME", 0) == 0) {
            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
        } else {
            AlertDialog.THEME_DEVICE_DEFAULT_DARK
        }
        val builder = AlertDialog.Builder(context, themeRes)
        val view = LayoutInflater.from(context).inflate(R.layout.screen_grid, null, false)
        columnsPicker = view.findViewById(R.id.nocolumns)
        rowsPicker = view.findViewById(R.id.norows)
        gridView = view.findViewById(R.id.grid_picker_gridView)
        gridHost = view.findViewById(R.id.grid_picker_gridView_host)
        builder.setView(view)
        val textColor = if (AppSettings.prefs.getInt("THEME", 0) == 0) {
            Color.BLACK
        } else {
            Color.WHITE
        }
        view.findViewById<Button>(R.id.grid_picker_ok).setTextColor(textColor)
        // OK only cancels the dialog, so the result is always delivered through the cancel
        // listener below.
        view.findViewById<View>(R.id.grid_picker_ok).setOnClickListener { dialog?.cancel() }
        minSize = dpToPx(context, 80)
        totalSize = dpToPx(context, 180)
        // Example at density 2: for "dock", totalSize is 360 px and 360 / 8 gives a 45 px cell.
        if (type == "viewges") {
            cellSize = dpToPx(context, 177) / 4
        } else if (type == "dock") {
            cellSize = totalSize / 8
        }
        // This call must follow the cellSize assignment because applyViewSizes uses cellSize as
        // the "dock" grid height.
        initPickers()
        populateGrid()
        dialog = builder.create()
        dialog?.setOnCancelListener {
            // The pickers are read directly here, so the reported values match what is on screen
            // when the dialog closes.
            rowsValue = rowsPicker.value
            columnsValue = columnsPicker.value
            listener.onResult(initialColumns, initialRows, columnsValue, rowsValue, type)
        }
        dialog?.show()
        // These listeners are attached after configurePickers has assigned the starting values, so
        // that setup cannot trigger a rebuild.
        rowsPicker.setOnValueChangedListener { _, _, newValue ->
            rowsValue = newValue
            populateGrid()
        }
        columnsPicker.setOnValueChangedListener { _, _, newValue ->
            columnsValue = newValue
            populateGrid()
        }
    }

    /**
     * Converts dp to pixels for the current screen density and truncates the fractional part.
     */
    private fun dpToPx(context: Context, dp: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    /**
     * Stretches the grid host to full width and centres the columns picker for "viewges", "folder"
     * and "dock"; "home", "view" and other types keep their layout sizes.
     */
    private fun applyViewSizes() {
        if (type == "viewges") {
            var params = gridHost.layoutParams as LinearLayout.LayoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            gridHost.layoutParams = params
            var param2 = columnsPicker.layoutParams as RelativeLayout.LayoutParams
            param2.addRule(RelativeLayout.CENTER_HORIZONTAL)
            columnsPicker.layoutParams = param2
        } else if (type == "folder" || type == "dock") {
            val params = gridHost.layoutParams as LinearLayout.LayoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            gridHost.layoutParams = params
            val param2 = columnsPicker.layoutParams as RelativeLayout.LayoutParams
            param2.addRule(RelativeLayout.CENTER_HORIZONTAL)
            columnsPicker.layoutParams = param2
        }
        // The dock preview is a single row, so the grid height is fixed to one cell.
        if (type == "dock") {
            val params = gridView.layoutParams as LinearLayout.LayoutParams
            params.height = cellSize
            gridView.layoutParams = params
        }
    }

    private fun populateGrid() {
        var cellCount = 0
        // Each rebuild resets the shared sizes so the new adapter's first item picks up the new
        // dimensions.
        needsLayout = true
        cellWidth = ViewGroup.LayoutParams.MATCH_PARENT
        when (type) {
            "home", "view" -> {
                cellCount = columnsValue * rowsValue
                // Example at density 1 with 4 rows: 176 px / 4 gives 44 px, which is under minSize
                // (80), so cells are 44 px tall.
                val placeholderSize = dpToPx(context, 180 - rowsValue) / rowsValue
                cellSize = if (placeholderSize > minSize) minSize else placeholderSize
                val params = gridView.layoutParams as LinearLayout.LayoutParams
                params.width = dpToPx(context, 160)
                gridView.layoutParams = params
            }
            "viewges" -> {
                // One row only: the row picker is hidden for this type, so the cell count equals
                // the column count.
                cellCount = columnsValue
                cellWidth = cellSize
                val params = gridView.layoutParams as LinearLayout.LayoutParams
                params.width = cellWidth * columnsValue
                gridView.layoutParams = params
            }
            "dock" -> {
                cellCount = columnsValue
                // Columns share totalSize evenly, for example 360 px / 5 columns gives 72 px each.
                cellWidth = totalSize / cellCount
            }
            "folder" -> {
                cellCount = columnsValue
                // For "folder" the division sets the cell height, while the width stays
                // MATCH_PARENT.
                cellSize = totalSize / cellCount
            }
            else -> {
                cellCount = columnsValue * rowsValue
                cellWidth = cellSize
                val params = gridView.layoutParams as LinearLayout.LayoutParams
                params.width = cellWidth * columnsValue
                gridView.layoutParams = params
            }
        }
        // Cells are labelled "0" up to cellCount - 1; an empty list gives an empty preview.
        val gridItems = ArrayList<String>().apply {
            for (i in 0 until cellCount) {
                this += i.toString()
            }
        }
        val gridAdapter = GridItemAdapter(gridItems, context)
        // Setting numColumns to the column count makes the cells wrap into rows, for example 12
        // cells in 4 columns give 3 rows.
        gridView.numColumns = columnsValue
        gridView.adapter = gridAdapter
    }

    private fun initPickers() {
        configurePickers()
    }

    private fun configurePickers() {
        when (type) {
            "home", "view" -> {
                columnsPicker.apply {
                    minValue = 3
                    maxValue = 10
                    wrapSelectorWheel = false
                }
                rowsPicker.apply {
                    minValue = 3
                    maxValue = 10
                    wrapSelectorWheel = false
                    value = rowsValue
                }
                columnsPicker.value = columnsValue
                applyViewSizes()
            }
            "viewges" -> {
                rowsPicker.visibility = View.GONE
                columnsPicker.apply {
                    minValue = 1
                    maxValue = 5
                    wrapSelectorWheel = false
                    value = columnsValue
                }
                applyViewSizes()
            }
            "dock" -> {
                rowsPicker.visibility = View.GONE
                columnsPicker.apply {
                    minValue = 1
                    maxValue = 8
                    wrapSelectorWheel = false
                    value = columnsValue
                }
                applyViewSizes()
            }
            else -> {
                rowsPicker.visibility = View.GONE
                columnsPicker.apply {
                    minValue = 3
                    maxValue = 10
                    wrapSelectorWheel = false
                    value = columnsValue
                }
                applyViewSizes()
            }
        }
    }

    /**
     * Receives the starting and final columns and rows plus the dialog type when the dialog is
     * cancelled.
     */
    interface OnResultListener {
        fun onResult(initialColumns: Int, initialRows: Int, columns: Int, rows: Int, type: String)
    }

    private inner class GridItemAdapter internal constructor(list: ArrayList<String>, context: Context) : ArrayAdapter<String>(context, R.layout.grid_picker_item, list) {
        /**
         * Each position has its own view type, so a recycled view is only reused at the position
         * that created it.
         */
        override fun getItemViewType(position: Int): Int = position

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled view keeps the LayoutParams it was given when created.
            return if (convertView != null) convertView else {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.grid_picker_item, null, false)
                val linearLayout = view.findViewById<LinearLayout>(R.id.grid_picker_list_item)
                // Only the first view created after a rebuild creates the params, and every later
                // cell shares that same object.
                if (needsLayout) {
                    gridParams = LinearLayout.LayoutParams(cellWidth, cellSize)
                    needsLayout = false
                }
                linearLayout.layoutParams = gridParams
                view
            }
        }

        override fun getViewTypeCount(): Int = count
    }
}
