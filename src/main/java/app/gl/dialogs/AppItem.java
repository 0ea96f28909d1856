/*
 * Holds the mutable state of one drawer entry behind plain getters and setters. It has no logic
 * beyond field defaults and the null checks in setSubtitle and setSortKey. FolderListLoader and
 * FolderIconLoader create items, fill folderId and className from database rows, and put folder
 * items into AppSettings lists and maps. For app items built there, folderId carries folderapps
 * column 1, which FolderListLoader matches against its package list.
 */
package app.gl.dialogs;

import android.graphics.drawable.Drawable;
import android.view.View;
import kotlin.jvm.internal.Intrinsics;

/**
 * Plain holder for one drawer item, either an app or a folder. For folders, className is the
 * folder action and position holds the unread count.
 */
public final class AppItem {
    private int dynamicIconArrayRes;
    /**
     * Starts at -1, like row, and keeps that value until setColumn or setRow stores one, so -1
     * rather than 0 is what an item holds before any placement.
     */
    private int column = -1;
    private Drawable defaultIcon;
    private String folderId;
    private boolean hidden;
    private int index;
    private byte[] iconBytes;
    private String iconName;
    private Drawable iconDrawable;
    private int position;
    private int row = -1;
    private boolean selected;
    private String className;
    private String title;
    /**
     * Read from AppSettings once, when the item is constructed, so later changes to the drawer key
     * do not reach items that already exist.
     */
    private String sortKey = AppSettings.INSTANCE.getDrawerKey();
    private boolean locked;
    private boolean pinned;
    private boolean visible;
    private Drawable badgeIcon;
    private View view;
    /**
     * Starts as an empty string and changes only through setSubtitle, which rejects null, so
     * getSubtitle never returns null.
     */
    private String subtitle = "";

    public final String getClassName() {
        return className;
    }

    public final Drawable getDefaultIcon() {
        return defaultIcon;
    }

    public final Drawable getBadgeIcon() {
        return badgeIcon;
    }

    public final String getFolderId() {
        return folderId;
    }

    public final Drawable getIconDrawable() {
        return iconDrawable;
    }

    public final byte[] getIconBytes() {
        return iconBytes;
    }

    public final int getIndex() {
        return index;
    }

    public final String getIconName() {
        return iconName;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final View getView() {
        return view;
    }

    public final int getDynamicIconArrayRes() {
        return dynamicIconArrayRes;
    }

    public final int getRow() {
        return row;
    }

    public final int getColumn() {
        return column;
    }

    public final String getSortKey() {
        return sortKey;
    }

    public final int getPosition() {
        return position;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean isPinned() {
        return pinned;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final String getTitle() {
        return title;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setClassName(String className) {
        this.className = className;
    }

    public final void setIconName(String iconName) {
        this.iconName = iconName;
    }

    /**
     * The array reference is kept as passed, with no copy, so later writes by the caller show
     * through getIconBytes.
     */
    public final void setIconBytes(byte[] iconBytes) {
        this.iconBytes = iconBytes;
    }

    public final void setIconDrawable(Drawable drawable) {
        iconDrawable = drawable;
    }

    public final void setDefaultIcon(Drawable drawable) {
        defaultIcon = drawable;
    }

    public final void setBadgeIcon(Drawable drawable) {
        badgeIcon = drawable;
    }

    public final void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public final void setRow(int row) {
        this.row = row;
    }

    public final void setColumn(int column) {
        this.column = column;
    }

    public final void setSubtitle(String subtitle) {
        // Throws on null before assigning, so the previous subtitle stays in place when the call
        // fails.
        Intrinsics.checkNotNullParameter(subtitle, "<set-?>");
        this.subtitle = subtitle;
    }

    public final void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public final void setView(View view) {
        this.view = view;
    }

    public final void setSortKey(String sortKey) {
        // Same null rule as setSubtitle, so the drawer-key default from construction is only ever
        // replaced by a non-null key.
        Intrinsics.checkNotNullParameter(sortKey, "<set-?>");
        this.sortKey = sortKey;
    }

    public final void setDynamicIconArrayRes(int dynamicIconArrayRes) {
        this.dynamicIconArrayRes = dynamicIconArrayRes;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }
}
