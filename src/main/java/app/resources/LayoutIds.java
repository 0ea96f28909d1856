/*
 * Holds a single integer resource id constant for a layout.
 */
package app.resources;

public final class LayoutIds {
    public static final int layoutResId = 2130969381;
}
