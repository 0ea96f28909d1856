/*
 * Opens, creates the tables of, empties and closes six SQLite databases whose handles live in
 * static fields shared by every caller. openAll opens all six and raises the swipe counter, while
 * openLockDb and openPasswordDb each open one database and raise their own counter. The release
 * methods lower a counter and close only once it reaches zero, and releaseSwipe closes all six.
 * Each getter throws when its field is still null, so an open call must come before any table
 * access. The reset methods drop tables and recreate them through the create helpers.
 */
package app.bitmap;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.gl.dialogs.ErrorLogger;

import kotlin.UninitializedPropertyAccessException;

public final class DatabaseManager {
    /**
     * Null until first opened; after a release the closed handle stays in the field, so callers
     * tell the states apart with isOpen.
     */
    public static SQLiteDatabase swipeDb, viewDb, passwordDb, lockDb, hideDb, folderDb;
    public static final DatabaseManager instance = new DatabaseManager();

    // reference counters so opens from multiple components are balanced
    private static int swipeRefCount = 0;
    /**
     * openAll raises only swipeRefCount; lockRefCount and passwordRefCount count only openLockDb
     * and openPasswordDb calls.
     */
    private static int lockRefCount = 0;
    private static int passwordRefCount = 0;

    private DatabaseManager() {}

    /**
     * Every create helper uses IF NOT EXISTS, so calling one on every open or after dropping a
     * single table only adds the tables that are missing.
     */
    private void createSwipeTables() {
        getSwipeDb().execSQL("CREATE TABLE IF NOT EXISTS swipe(type VARCHAR,pname VARCHAR,cname VARCHAR);");
    }

    private void createViewTables() {
        getViewDb().execSQL("CREATE TABLE IF NOT EXISTS drag_drop_table(id NUMBER,pageid NUMBER," +
                "x NUMBER,y NUMBER,spanx NUMBER,spany NUMBER,pname VARCHAR,cname VARCHAR,label VARCHAR," +
                "current_icon BLOB,icon BLOB,intent VARCHAR,wiid NUMBER);");
        getViewDb().execSQL("CREATE TABLE IF NOT EXISTS drag_drop_folder_table(id NUMBER);");
        getViewDb().execSQL("CREATE TABLE IF NOT EXISTS page_table(pageid NUMBER);");
    }

    private void createLockTables() {
        getLockDb().execSQL("CREATE TABLE IF NOT EXISTS lockedapps(name VARCHAR);");
        getLockDb().execSQL("CREATE TABLE IF NOT EXISTS locked(no NUMBER);");
        getLockDb().execSQL("CREATE TABLE IF NOT EXISTS owner(no NUMBER);");
        getLockDb().execSQL("CREATE TABLE IF NOT EXISTS forgot(id NUMBER,question VARCHAR);");
        getLockDb().execSQL("CREATE TABLE IF NOT EXISTS forgotans(answer VARCHAR);");
    }

    private void createPasswordTables() {
        getPasswordDb().execSQL("CREATE TABLE IF NOT EXISTS password(type NUMBER,no VARCHAR);");
        getPasswordDb().execSQL("CREATE TABLE IF NOT EXISTS passwordhide(type NUMBER,no VARCHAR);");
        getPasswordDb().execSQL("CREATE TABLE IF NOT EXISTS passwordpattern(hidep NUMBER,vibra NUMBER);");
        getPasswordDb().execSQL("CREATE TABLE IF NOT EXISTS augutils(name VARCHAR,value VARCHAR);");
        getPasswordDb().execSQL("CREATE TABLE IF NOT EXISTS theme(adaptive NUMBER,thme NUMBER,bottom NUMBER);");
    }

    private void createFolderTables() {
        getFolderDb().execSQL("CREATE TABLE IF NOT EXISTS folder(id INTEGER,name VARCHAR);");
        // Rows inserted without a position get 0.
        getFolderDb().execSQL("CREATE TABLE IF NOT EXISTS folderapps(id INTEGER,pname VARCHAR,cname VARCHAR,position INTEGER DEFAULT 0);");
    }

    /**
     * Closes only an open handle, so releasing an already closed database again does nothing;
     * close errors are logged, not thrown.
     */
    public void closeQuietly(SQLiteDatabase db) {
        try {
            if (db.isOpen()) db.close();
        } catch (Exception e) {
            ErrorLogger.instance.logError(e);
        }
    }

    /**
     * Example: after two openAll calls the first release takes the count from 2 to 1 and returns,
     * and the second takes it to 0 and closes all six. From 0 the count drops to -1, is reset to
     * 0, and all six are closed again. Each getter throws before closeQuietly if its field was
     * never set.
     */
    public void releaseSwipe() {
        swipeRefCount--;
        if (swipeRefCount > 0) return;
        swipeRefCount = 0;
        // Lock and password databases are closed here whatever their own counters hold.
        closeQuietly(getSwipeDb());
        closeQuietly(getViewDb());
        closeQuietly(getPasswordDb());
        closeQuietly(getLockDb());
        closeQuietly(getHideDb());
        closeQuietly(getFolderDb());
    }

    public void releaseLock() {
        lockRefCount--;
        // While the swipe database is open, the lock database is left to releaseSwipe. The counter
        // is still decremented first, so it stays balanced.
        if (swipeDb != null && swipeDb.isOpen()) return;
        // Example: two openLockDb calls give 2; the first release leaves 1, the second reaches 0
        // and closes.
        if (lockRefCount > 0) return;
        lockRefCount = 0;
        closeQuietly(getLockDb());
    }

    public void releasePassword() {
        passwordRefCount--;
        // Same rule as releaseLock: while the swipe database is open, the password database is
        // left to releaseSwipe.
        if (swipeDb != null && swipeDb.isOpen()) return;
        if (passwordRefCount > 0) return;
        passwordRefCount = 0;
        closeQuietly(getPasswordDb());
    }

    /**
     * Each call opens new handles into all six fields even if they are already open, so each call
     * needs its own releaseSwipe.
     */
    public void openAll(Context mContext) {
        swipeRefCount++;
        // openOrCreateDatabase creates the file if it does not exist; MODE_PRIVATE keeps it to
        // this app.
        setSwipeDb(mContext.openOrCreateDatabase("SwipeDB", Context.MODE_PRIVATE, null));
        setViewDb(mContext.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null));
        setPasswordDb(mContext.openOrCreateDatabase("PasswordDB", Context.MODE_PRIVATE, null));
        setHideDb(mContext.openOrCreateDatabase("HideDB", Context.MODE_PRIVATE, null));
        setLockDb(mContext.openOrCreateDatabase("LockDB", Context.MODE_PRIVATE, null));
        setFolderDb(mContext.openOrCreateDatabase("FlDB", Context.MODE_PRIVATE, null));
        // The hide table has no create helper, so it is made only here.
        getHideDb().execSQL("CREATE TABLE IF NOT EXISTS hide(name VARCHAR,cla VARCHAR);");
        createSwipeTables();
        createFolderTables();
        createLockTables();
        createPasswordTables();
        createViewTables();
    }

    public void openLockDb(Context mContext) {
        lockRefCount++;
        // The counter rises even when the handle is reused, for example one opened by openAll, so
        // every call must be paired with a releaseLock.
        if (lockDb != null) if (getLockDb().isOpen()) return;
        setLockDb(mContext.openOrCreateDatabase("LockDB", Context.MODE_PRIVATE, null));
        createLockTables();
    }

    public void openPasswordDb(Context mContext) {
        passwordRefCount++;
        if (passwordDb != null) if (getPasswordDb().isOpen()) return;

        setPasswordDb(mContext.openOrCreateDatabase("PasswordDB", Context.MODE_PRIVATE, null));
        createPasswordTables();
    }

    /**
     * No counter and no release of its own; a view handle opened here is closed only by
     * releaseSwipe.
     */
    public void openViewDb(Context mContext) {
        if (viewDb != null) if (getViewDb().isOpen()) return;

        setViewDb(mContext.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null));
        createViewTables();
    }

    /**
     * Requires folderDb to be set; leaves both folder tables empty but present.
     */
    public void resetFolders() {
        getFolderDb().execSQL("DROP TABLE IF EXISTS folder");
        getFolderDb().execSQL("DROP TABLE IF EXISTS folderapps");
        createFolderTables();
    }

    public void resetDragDrop() {
        getViewDb().execSQL("DROP TABLE IF EXISTS drag_drop_table");
        getViewDb().execSQL("DROP TABLE IF EXISTS drag_drop_folder_table");
        getViewDb().execSQL("DROP TABLE IF EXISTS page_table");
        createViewTables();
    }

    public void resetSwipe() {
        getSwipeDb().execSQL("DROP TABLE IF EXISTS swipe");
        createSwipeTables();
    }

    /**
     * Only lockedapps is dropped; createLockTables then recreates it and leaves the other lock
     * tables and their rows untouched.
     */
    public void resetLockedApps() {
        getLockDb().execSQL("DROP TABLE IF EXISTS lockedapps");
        createLockTables();
    }

    /**
     * Afterwards password and lockedapps are empty and locked holds the single row 0. No reference
     * counter is changed.
     */
    public void clearPasswordData(Context mContext) {
        // open the password and lock dbs if needed, perform deletes, then close what was opened here
        boolean openedHere = passwordDb == null || !passwordDb.isOpen();
        // This is keyed on passwordDb alone. If passwordDb is open but lockDb is not, the lock
        // deletes throw.
        if (openedHere) {
            setPasswordDb(mContext.openOrCreateDatabase("PasswordDB", Context.MODE_PRIVATE, null));
            setLockDb(mContext.openOrCreateDatabase("LockDB", Context.MODE_PRIVATE, null));
        }
        getPasswordDb().execSQL("DELETE FROM password");
        getLockDb().execSQL("DELETE FROM lockedapps");
        getLockDb().execSQL("DELETE FROM locked");
        getLockDb().execSQL("INSERT INTO locked VALUES(0);");
        if (openedHere) {
            closeQuietly(getPasswordDb());
            closeQuietly(getLockDb());
        }
    }

    /**
     * Tables are dropped but not recreated here; they come back empty on the next open through the
     * create helpers. With passwords false, password, lockedapps, forgot and forgotans keep their
     * rows, while locked and owner are dropped either way.
     */
    public void resetAll(Context mContext, boolean passwords) {
        // Keyed on swipeDb alone; when it is open, the other five fields are used as they stand.
        boolean openedHere = swipeDb == null || !swipeDb.isOpen();
        if (openedHere) {
            setSwipeDb(mContext.openOrCreateDatabase("SwipeDB", Context.MODE_PRIVATE, null));
            setViewDb(mContext.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null));
            setPasswordDb(mContext.openOrCreateDatabase("PasswordDB", Context.MODE_PRIVATE, null));
            setHideDb(mContext.openOrCreateDatabase("HideDB", Context.MODE_PRIVATE, null));
            setLockDb(mContext.openOrCreateDatabase("LockDB", Context.MODE_PRIVATE, null));
            setFolderDb(mContext.openOrCreateDatabase("FlDB", Context.MODE_PRIVATE, null));
        }
        getSwipeDb().execSQL("DROP TABLE IF EXISTS swipe");
        getHideDb().execSQL("DROP TABLE IF EXISTS hide");
        getFolderDb().execSQL("DROP TABLE IF EXISTS folder");
        getFolderDb().execSQL("DROP TABLE IF EXISTS folderapps");
        getViewDb().execSQL("DROP TABLE IF EXISTS drag_drop_table");
        getViewDb().execSQL("DROP TABLE IF EXISTS drag_drop_folder_table");
        getViewDb().execSQL("DROP TABLE IF EXISTS page_table");
        getPasswordDb().execSQL("DROP TABLE IF EXISTS passwordpattern");
        getPasswordDb().execSQL("DROP TABLE IF EXISTS augutils");
        getPasswordDb().execSQL("DROP TABLE IF EXISTS theme");
        getPasswordDb().execSQL("DROP TABLE IF EXISTS passwordhide");
        getLockDb().execSQL("DROP TABLE IF EXISTS locked");
        getLockDb().execSQL("DROP TABLE IF EXISTS owner");
        if (passwords) {
            getPasswordDb().execSQL("DROP TABLE IF EXISTS password");
            getLockDb().execSQL("DROP TABLE IF EXISTS lockedapps");
            getLockDb().execSQL("DROP TABLE IF EXISTS forgot");
            getLockDb().execSQL("DROP TABLE IF EXISTS forgotans");
        }
        // releaseSwipe lowers a counter this method never raised; from 0 it is reset to 0 and all
        // six handles opened here are closed.
        if (openedHere) releaseSwipe();
    }

    /**
     * Each getter returns the handle whether open or closed, and throws
     * UninitializedPropertyAccessException carrying a short tag only while the field is null.
     */
    public SQLiteDatabase getFolderDb() {
        if (folderDb != null) return folderDb;
        throw new UninitializedPropertyAccessException("folderdb");
    }

    public SQLiteDatabase getHideDb() {
        if (hideDb != null) return hideDb;
        throw new UninitializedPropertyAccessException("hdb");
    }

    public SQLiteDatabase getLockDb() {
        if (lockDb != null) return lockDb;
        throw new UninitializedPropertyAccessException("ldb");
    }

    public SQLiteDatabase getPasswordDb() {
        if (passwordDb != null) return passwordDb;
        throw new UninitializedPropertyAccessException("pdb");
    }

    public SQLiteDatabase getSwipeDb() {
        if (swipeDb != null) return swipeDb;
        throw new UninitializedPropertyAccessException("swipedb");
    }

    public SQLiteDatabase getViewDb() {
        if (viewDb != null) return viewDb;
        throw new UninitializedPropertyAccessException("viewdb");
    }

    /**
     * Setters only assign the shared static field, which every other user of the class then sees.
     */
    public void setFolderDb(SQLiteDatabase folderDb) {
        this.folderDb = folderDb;
    }

    public void setHideDb(SQLiteDatabase hideDb) {
        this.hideDb = hideDb;
    }

    public void setLockDb(SQLiteDatabase lockDb) {
        this.lockDb = lockDb;
    }

    public void setPasswordDb(SQLiteDatabase passwordDb) {
        this.passwordDb = passwordDb;
    }

    public void setSwipeDb(SQLiteDatabase swipeDb) {
        this.swipeDb = swipeDb;
    }

    public void setViewDb(SQLiteDatabase viewDb) {
        this.viewDb = viewDb;
    }
}
