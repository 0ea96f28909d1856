/*
 * Mutable holder for one home item, with a plain getter and setter per field and no checks. A new
 * instance has spans of 1, widgetId -1, an empty intentUri and id 0, which ItemDao treats as not
 * yet stored. ItemDao reads the persisted fields when writing a row, and placement code moves an
 * item by setting pageId and its cell. Setters store the arrays, Drawable, Intent and View they
 * receive by reference.
 */
package app.home.drag;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One home item as ItemDao stores it. id, pageId, cell, span, package and class names, label, both
 * icon byte arrays, intentUri and widgetId are persisted. icon, title, intent, parentItem,
 * hostView and the target and saved cells exist only in memory.
 */
public final class ItemInfo{
    private String label;
    /**
     * Stays 0 until saveItem assigns nextItemId; saveItem, moveItemToFolder and updateItem all
     * test for 0.
     */
    private int id;
    /**
     * Either a page_table id, or the negative folder id that moveItemToFolder parses from
     * createFolder's result.
     */
    private int pageId;
    /**
     * Column of the top-left cell; findFreeCell sets it together with cellY and pageId.
     */
    private int cellX;
    private int cellY;
    /**
     * Width in cells; findFreeCell needs this many free columns side by side, and height likewise
     * from spanY.
     */
    private int spanX = 1;
    private int spanY = 1;
    /**
     * The cell that HomeWorkspace.moveItem and DockView.moveItem move the item's view to.
     */
    private int targetCellX;
    private int targetCellY;
    /**
     * The cell the item was last loaded from or stored at.
     */
    private int savedCellX;
    private int savedCellY;
    private String packageName;
    private String className;
    private Drawable icon;
    private String title;
    private byte[] iconBytes;
    private byte[] currentIconBytes;
    private Intent intent;
    /**
     * Empty rather than null by default; saved in the intent column, while intent itself is never
     * stored.
     */
    private String intentUri = "";
    private ItemInfo parentItem;
    /**
     * Stays -1 until set, and is saved in the wiid column.
     */
    private int widgetId = -1;
    private View hostView;

    /**
     * True only when setParentItem was given a non-null item; the parent is not persisted.
     */
    public final boolean hasParent(){
        return (parentItem != null);
    }

    public final String getClassName() {
        return className;
    }

    public final byte[] getCurrentIconBytes() {
        return currentIconBytes;
    }

    public final int getTargetCellX() {
        return targetCellX;
    }

    public final int getTargetCellY()
    {
        return this.targetCellY;
    }

    public final int getSavedCellX()
    {
        return this.savedCellX;
    }

    public final int getSavedCellY()
    {
        return this.savedCellY;
    }

    public final ItemInfo getParentItem()
    {
        return this.parentItem;
    }

    public final String getLabel(){
        return this.label;
    }

    public final Drawable getIcon()
    {
        return this.icon;
    }

    public final byte[] getIconBytes()
    {
        return this.iconBytes;
    }

    public final int getId() {
        return this.id;
    }

    public final Intent getIntent()
    {
        return this.intent;
    }

    public final String getIntentUri()
    {
        return this.intentUri;
    }

    public final String getTitle()
    {
        return this.title;
    }

    public final int getPageId() {
        return this.pageId;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final int getSpanX() {
        return this.spanX;
    }

    public final int getSpanY() {
        return this.spanY;
    }

    public final View getHostView() {
        return this.hostView;
    }

    public final int getWidgetId() {
        return this.widgetId;
    }

    public final int getCellX() {
        return this.cellX;
    }

    public final int getCellY() {
        return this.cellY;
    }

    public final void setClassName(String className) {
        this.className = className;
    }

    public final void setCurrentIconBytes(byte[] bArr) {
        this.currentIconBytes = bArr;
    }

    public final void setIconBytes(byte[] bArr) {
        this.iconBytes = bArr;
    }

    public final void setId(int i) {
        this.id = i;
    }

    public final void setIntent(Intent intent) {
        this.intent = intent;
    }

    public final void setIntentUri(String str) {
        this.intentUri = str;
    }

    public final void setLabel(String str) {
        this.label = str;
    }

    public final void setTitle(String str) {
        this.title = str;
    }

    public final void setPageId(int i) {
        this.pageId = i;
    }

    public final void setPackageName(String str) {
        this.packageName = str;
    }

    public final void setSpanX(int i) {
        this.spanX = i;
    }

    public final void setSpanY(int i) {
        this.spanY = i;
    }

    public final void setHostView(View hostView) {
        this.hostView = hostView;
    }

    public final void setWidgetId(int i) {
        this.widgetId = i;
    }

    public final void setCellY(int i) {
        this.cellY = i;
    }

    public final void setCellX(int i) {
        this.cellX = i;
    }

    public final void setTargetCellX(int i) {
        this.targetCellX = i;
    }

    public final void setTargetCellY(int i) {
        this.targetCellY = i;
    }

    public final void setSavedCellX(int i) {
        this.savedCellX = i;
    }

    public final void setSavedCellY(int i) {
        this.savedCellY = i;
    }

    public final void setParentItem(ItemInfo parentItem) {
        this.parentItem = parentItem;
    }

    public final void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
