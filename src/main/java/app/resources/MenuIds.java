/*
 * Holds a single integer resource id constant for a menu.
 */
package app.resources;

public final class MenuIds {
    public static final int menuResId = 2131362208;
}
