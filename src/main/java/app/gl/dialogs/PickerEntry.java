/*
 * A mutable holder with no behaviour of its own. No setter checks its value, so a span of zero or
 * less, or a null label, icon or component, is stored as given and read back as is. Each field is
 * reached only through its accessor.
 */
package app.gl.dialogs;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * One entry of the widget and shortcut pickers: a widget provider or a shortcut activity. Spans
 * count cells and default to 1x1, widget defaults to true, and icon, label, component and
 * packageName start null.
 */
public final class PickerEntry {
    private Drawable icon;       // Icon drawable
    private String label;       // Display name

    private ComponentName component;  // Component name of the item
    /**
     * An entry counts as a widget until setWidget(false) is called.
     */
    private boolean widget = true;
    private int columnSpan = 1;      // Horizontal span (default: 1 column)
    private int rowSpan = 1;     // Vertical span (default: 1 row)
    private String packageName;       // Android package name (e.g., "com.example.app")

    // Getters and setters
    public final int getColumnSpan() {
        return columnSpan;
    }

    public final int getRowSpan() {
        return rowSpan;
    }

    public final Drawable getIcon() {
        return icon;
    }

    public final String getLabel() {
        return label;
    }

    public final ComponentName getComponent() {
        return component;
    }

    public final boolean isWidget() {
        return widget;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public final void setColumnSpan(int columnSpan) {
        this.columnSpan = columnSpan;
    }

    public final void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public final void setWidget(boolean widget) {
        this.widget = widget;
    }

    /**
     * The drawable is kept by reference, so later changes to it show through this entry.
     */
    public final void setIcon(Drawable drawable) {
        this.icon = drawable;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    /**
     * A null component is accepted and stays until it is set again.
     */
    public final void setComponent(ComponentName componentName) {
        this.component = componentName;
    }
}
