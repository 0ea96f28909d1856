/*
 * An activity that backs up selected launcher settings to a document the user picks and restores
 * them from one, both through the system document pickers. For a backup, chosen category labels
 * become section tags, a BackupManager builds the data on a worker thread while the
 * create-document picker is open, and writeBackupToUri waits for it before writing. For a restore,
 * the document is read and checked, BackupManager.restoreBackup returns a status plus the tags
 * present, and a second picker lets the user choose which to apply. After restoreItems applies
 * them, saved widgets are re-bound one by one through onActivityResult, and the app restarts. The
 * shared state is backupEngine, which must be the same instance from parse to apply, and the
 * widget cursor fields widgets, currentIndex, currentWidget and currentWidgetId.
 */
package g.app.gl.al.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.backup.BackupManager;
import base.BaseActivity;
import app.bitmap.DatabaseManager;
import app.gl.dialogs.AUGApplication;
import app.gl.dialogs.AppSettings;
import app.gl.dialogs.ErrorLogger;
import app.gl.dialogs.MessageBox;
import app.gl.dialogs.MultiListDialog;
import app.gl.dialogs.R;
import app.gl.dialogs.ThemeHelper;
import app.home.drag.ItemDao;
import app.home.drag.ItemInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Runs on the main thread, except for backup building, file writing and settings application,
 * which use plain threads and post results back with runOnUiThread.
 */
public final class BackUpRestore extends BaseActivity {
    /**
     * Request codes must stay distinct: onActivityResult treats any code other than the two
     * document codes as part of the widget re-binding chain.
     */
    private final int widgetBindRequest = 10;
    private final int widgetConfigRequest = 12;
    private final int createDocumentRequest = 5;
    private final int openDocumentRequest = 1;
    private final int storagePermissionRequest = 500;
    private final String backupExtension = ".aug";

    /**
     * Localized category labels, filled once in onCreate; itemsForCategory and labelForCategory
     * match on these strings, so they must be loaded before any picker is shown.
     */
    private String homeStr;
    private String drawerStr;
    private String gestureStr;
    private String wallpaperStr;
    private String swipeStr;
    private String themeStr;
    private String securityStr;
    private String lockerStr;
    private String folderUiStr;

    /**
     * Backup picker entries; currentIndex is the position of the next widget to re-bind in the
     * widgets list.
     */
    private String[] items;
    private int currentIndex;

    private ProgressDialog progressDialog;
    private MultiListDialog itemDialog;
    private MessageBox messageDialog;

    /**
     * Replaced by a new instance at the start of every backup and every restore, so the instance
     * read later in writeBackupToUri or restoreItems is the one that built or parsed the data.
     */
    private BackupManager backupEngine = new BackupManager(this);
    /**
     * Widgets returned by the last successful applySettings; the chain in bindNextWidget walks
     * this list.
     */
    private List<ItemInfo> widgets = new ArrayList<>();

    /**
     * The widget being bound and its allocated id, kept in fields because the bind and configure
     * steps finish later in onActivityResult.
     */
    private ItemInfo currentWidget = new ItemInfo();
    private int currentWidgetId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeHelper.INSTANCE.getThemeStyleRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_main);
        ThemeHelper.INSTANCE.setupTitleView(this);
        loadLabels();
    }

    /**
     * Builds the label table and the progress dialog once; the array order here is the order the
     * backup picker shows.
     */
    private void loadLabels() {
        homeStr = getString(R.string.bkup_home);
        drawerStr = getString(R.string.bkup_drawer);
        gestureStr = getString(R.string.bkup_home_gesture);
        wallpaperStr = getString(R.string.bkup_wallpaper);
        swipeStr = getString(R.string.bkup_swipe);
        themeStr = getString(R.string.bkup_theme);
        securityStr = getString(R.string.bkup_security);
        lockerStr = getString(R.string.bkup_locker);
        folderUiStr = getString(R.string.bkup_folder_ui);

        items = new String[]{homeStr, drawerStr, gestureStr, wallpaperStr, swipeStr, themeStr, folderUiStr, securityStr, lockerStr};

        // A THEME preference of 0 counts as light, and any other value as dark.
        int theme = AppSettings.INSTANCE.getPrefs().getInt("THEME", 0);
        boolean lightTheme = (theme == 0);
        // From API 22 the device-default alert dialog themes are used; older releases use the
        // ProgressDialog theme constants.
        progressDialog = Build.VERSION.SDK_INT >= 22 ?
                new ProgressDialog(BackUpRestore.this,
                        lightTheme ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
                                : android.R.style.Theme_DeviceDefault_Dialog_Alert) :
                new ProgressDialog(BackUpRestore.this,
                        lightTheme ? ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT
                                : ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
    }

    /**
     * Replaces any open picker, then runs one callback for both modes: every selected label is
     * expanded into its section tags, and the which value routes the whole list to backup or
     * restore. The items parameter shadows the field, so in restore mode the indices refer to the
     * restore labels.
     */
    private void showItemPicker(String[] items, boolean isBackupMode) {
        if (itemDialog != null) {
            itemDialog.dismiss();
        }
        itemDialog = new MultiListDialog(this, items, isBackupMode,
                (dialog, positions, which) -> {
                    // Confirming with nothing selected does nothing.
                    if (positions.isEmpty()) return;

                    List<String> allItems = new ArrayList<>();
                    for (Integer idx : positions) {
                        allItems.addAll(itemsForCategory(items[idx]));
                    }
                    // Any value other than "backup" is handled as a restore.
                    if (which.equals("backup")) {
                        startBackup(allItems);
                    } else {
                        restoreItems(allItems);
                    }
                });
        itemDialog.show();
    }

    /**
     * The backup is built on a worker thread while the create-document picker is open;
     * writeBackupToUri later blocks on waitForBackup, so the two can finish in either order.
     * Without mounted storage and at least 10 MiB free, only the error dialog shows.
     */
    private void startBackup(final List<String> items) {
        if (isExternalStorageReady()) {
            backupEngine = new BackupManager(BackUpRestore.this);
            new Thread(() -> backupEngine.buildBackup(items)).start();
            launchCreateDocument();
        } else {
            showBackupError();
        }
    }

    /**
     * Maps a picker label to the section tags it covers. Home expands to three tags, each other
     * label to one, and an unknown label to an empty list, which contributes nothing.
     */
    private List<String> itemsForCategory(String category) {
        List<String> result = new ArrayList<>();
        if (category.equals(homeStr)) {
            result.add("[HOME]->");
            result.add("[DOCK-BK]->");
            result.add("[HOME-GES-UI]->");
        } else if (category.equals(drawerStr)) {
            result.add("[APP-DRAWER]->");
        } else if (category.equals(gestureStr)) {
            result.add("[HOME-GESTURE]->");
        } else if (category.equals(wallpaperStr)) {
            result.add("[WALLPAPER]->");
        } else if (category.equals(swipeStr)) {
            result.add("[SWIPE]->");
        } else if (category.equals(themeStr)) {
            result.add("[LOOK-FEEL]->");
        } else if (category.equals(securityStr)) {
            result.add("[SECURITY]->");
        } else if (category.equals(lockerStr)) {
            result.add("[LOCKER]->");
        } else if (category.equals(folderUiStr)) {
            result.add("[FOLDER]->");
        }
        return result;
    }

    /**
     * Inverse of itemsForCategory: all three home tags map back to the single home label, so
     * duplicate labels collapse when restore options are built.
     */
    private String labelForCategory(String category) {
        switch (category) {
            case "[HOME]->":
            case "[DOCK-BK]->":
            case "[HOME-GES-UI]->":
                return homeStr;
            case "[APP-DRAWER]->":
                return drawerStr;
            case "[HOME-GESTURE]->":
                return gestureStr;
            case "[WALLPAPER]->":
                return wallpaperStr;
            case "[SWIPE]->":
                return swipeStr;
            case "[LOOK-FEEL]->":
                return themeStr;
            case "[SECURITY]->":
                return securityStr;
            case "[LOCKER]->":
                return lockerStr;
            case "[FOLDER]->":
                return folderUiStr;
            default:
                // Unknown tags get an empty label, and several unknown tags therefore share one
                // picker entry.
                return "";
        }
    }

    private void showBackupError() {
        showMessageDialog(R.string.bkup_error, R.drawable.ic_info_black_48dp, R.string.got_it, null);
    }

    private void showBackupFileSizeError() {
        // The "10" fills the message with the same 10 MB limit that writeBackupToUri and
        // readBackupFile check.
        String msg = String.format(getString(R.string.bkup_error_file_size_max), "10");
        showMessageDialog(R.string.bkup_error_file_size_max, R.drawable.ic_info_black_48dp, R.string.got_it, msg);
    }

    private void showUnknownError() {
        showMessageDialog(R.string.rstr_error_unknown, R.drawable.ic_info_black_48dp, R.string.got_it, null);
    }

    /**
     * An empty name, which happens when the provider gave no cursor, falls back to a plain success
     * toast.
     */
    private void showBackupSaved(final String fileName) {
        if (fileName.length() > 0) {
            String msg = String.format(getString(R.string.bkup_saved_file), fileName);
            showMessageDialog(R.string.bkup_saved_file, R.drawable.ic_info_black_48dp, R.string.got_it, msg);
        } else {
            showToast(getString(R.string.bkup_success));
        }
    }

    private void showHigherVersionError() {
        showMessageDialog(R.string.rstr_error_higher_version, R.drawable.ic_info_black_48dp, R.string.got_it, null);
    }

    private void showInvalidVersionError() {
        showMessageDialog(R.string.rstr_error_valid_version, R.drawable.ic_info_black_48dp, R.string.got_it, null);
    }

    private void showFileCorruptedError() {
        showMessageDialog(R.string.rstr_error_file_corrupted, R.drawable.ic_info_black_48dp, R.string.got_it, null);
    }

    private void showFileTooLargeError() {
        String msg = String.format(getString(R.string.rstr_error_file_size_max), "10");
        showMessageDialog(R.string.rstr_error_file_size_max, R.drawable.ic_info_black_48dp, R.string.got_it, msg);
    }

    private void showRestoreSuccess() {
        showMessageDialog(R.string.rstr_success, R.drawable.ic_info_black_48dp, R.string.bkup_restart, null);
    }

    private void showMessageDialog(int messageResId, int iconResId, int btnTxt, String extraMessage) {
        // the restore-success dialog uses mode 3, all others mode 0
        messageDialog = new MessageBox(BackUpRestore.this, iconResId, messageResId, btnTxt, result -> {
            // The callback result is compared with message resource ids: the success dialog leads
            // to restartApp, the permission rationale leads to a new permission request, and every
            // other dialog closes without action.
            if (result == R.string.rstr_success) {
                restartApp();
            } else if (result == R.string.bkup_need_storage_permission) {
                requestStoragePermission();
            }
        }, extraMessage, messageResId == R.string.rstr_success ? 3 : 0);
        // The success dialog cannot be dismissed by back or an outside tap, so the user leaves it
        // only through its button.
        if (messageResId == R.string.rstr_success) messageDialog.setCancelable(false);
    }

    private void showToast(String message) {
        Toast.makeText(BackUpRestore.this, message, Toast.LENGTH_LONG).show();
    }

    private void showProgress() {
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.just_a_moment));
        progressDialog.show();
    }

    private void dismissProgress() {
        progressDialog.cancel();
    }

    /**
     * Suggested title for the create-document picker; the user may rename it, which is why restore
     * checks the extension separately.
     */
    private String defaultBackupFileName() {
        // hh is the 12-hour clock with no AM/PM marker, so 14:07:09 becomes 02-07-09 in the time
        // part, the same as 02:07:09 in the morning.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yy_hh-mm-ss", Locale.getDefault());
        String nowDate = dateFormat.format(Calendar.getInstance().getTime());
        return nowDate + backupExtension;
    }

    private boolean isExternalStorageReady() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AppSettings settings = AppSettings.INSTANCE;
            // 10 * 1024 * 1024 is 10485760 bytes; checkFreeSpace returns a string, and only the
            // exact value "true" counts as enough space.
            String spc = settings.checkFreeSpace(settings.getAugRepository().getContext(), 10 * 1024 * 1024);
            return "true".equals(spc);
        } else {
            return false;
        }
    }

    /**
     * A case-sensitive suffix check, so "backup.AUG" is rejected.
     */
    private boolean isBackupFile(String chk) {
        return (chk.endsWith(backupExtension));
    }

    /**
     * Opens the system save picker; the chosen Uri arrives in onActivityResult under
     * createDocumentRequest.
     */
    private void launchCreateDocument() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, defaultBackupFileName());
        startActivityForResult(intent, createDocumentRequest);

    }

    /**
     * Runs on a worker thread because waitForBackup can block until the builder thread finishes.
     */
    private void writeBackupToUri(Uri uri) {
        showProgress();
        new Thread(() -> {
            try {
                // Mode "wt" opens for writing and truncates, so an overwritten document keeps none
                // of its old bytes.
                ParcelFileDescriptor pfd = getContentResolver().
                        openFileDescriptor(uri, "wt");
                if (pfd != null) {
                    try (FileOutputStream fileOutputStream =
                                 new FileOutputStream(
                                         pfd.getFileDescriptor())) {
                        backupEngine.waitForBackup();
                        // Empty backup data writes nothing and shows the generic backup error
                        // instead.
                        String backupData = !(backupEngine.getBackupData().length() > 0) ?
                                "" : backupEngine.getBackupData();
                        if (!backupData.isEmpty()) {
                            fileOutputStream.write(backupData.getBytes());
                            String fileName = "";
                            long fileSize = 0;
                            Cursor cursor = this.getContentResolver()
                                    .query(uri, null, null, null, null);
                            if (cursor != null) {
                                try {
                                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                                    cursor.moveToFirst();
                                    fileName = cursor.getString(nameIndex);
                                    fileSize = cursor.getLong(sizeIndex);
                                } finally {
                                    cursor.close();
                                }
                            }
                            // the provider may not report a size
                            if (fileSize == 0) {
                                fileSize = new FileInputStream(pfd.getFileDescriptor()).getChannel().size();
                            }
                            // Integer division rounds down, so 10.9 MiB gives 10 and passes while
                            // 11 MiB gives 11 and shows the size error. The data is already
                            // written by now, so this check only picks which message appears.
                            long fileSizeInMb = fileSize / (1024 * 1024);
                            String savedName = fileName;
                            if (fileSizeInMb > 10)
                                runOnUiThread(this::showBackupFileSizeError);
                            else runOnUiThread(() -> showBackupSaved(savedName));
                        } else runOnUiThread(BackUpRestore.this::showBackupError);
                    } finally {
                        pfd.close();
                    }
                }
            } catch (FileNotFoundException e) {
                ErrorLogger.instance.logError(e);
                runOnUiThread(this::showBackupError);
            } catch (IOException e) {
                ErrorLogger.instance.logError(e);
                runOnUiThread(this::showBackupError);
            }
            // Runs after both success and caught I/O failures, so the spinner closes in every
            // handled case.
            runOnUiThread(this::dismissProgress);
        }).start();
    }

    /**
     * Opens the system picker for any type; the extension and size are checked afterwards in
     * readBackupFile.
     */
    private void openRestoreDocument() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, openDocumentRequest);
    }

    /**
     * Returns null, after showing one error dialog, when the display name does not end in ".aug"
     * or the size is over 10 MB, or when the document can't be opened or read. If the provider
     * gives no cursor, both checks are skipped and the file is read anyway.
     */
    private String readBackupFile(Uri uri) {
        try {
            ParcelFileDescriptor pfd = getContentResolver().
                    openFileDescriptor(uri, "r");
            if (pfd != null) {
                try {
                    Cursor cursor = this.getContentResolver()
                            .query(uri, null, null, null, null);
                    if (cursor != null) {
                        String fileName;
                        long fileSize;
                        try {
                            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            cursor.moveToFirst();
                            String name = cursor.getString(nameIndex);
                            fileName = name == null ? "" : name;
                            fileSize = cursor.getLong(sizeIndex);
                        } finally {
                            cursor.close();
                        }
                        if (!isBackupFile(fileName)) {
                            showFileCorruptedError();
                            return null;
                        }
                        // the provider may not report a size
                        if (fileSize == 0) {
                            fileSize = new FileInputStream(pfd.getFileDescriptor()).getChannel().size();
                        }
                        long fileSizeInMb = fileSize / (1024 * 1024);
                        if (fileSizeInMb > 10) {
                            showFileTooLargeError();
                            return null;
                        }
                    }
                } finally {
                    pfd.close();
                }
            }
            StringBuilder result = new StringBuilder();
            InputStream is = getContentResolver().openInputStream(uri);
            if (is != null) {
                // readLine drops line terminators and the lines are joined with nothing between
                // them, so "a\nb" comes back as "ab"; restoreBackup receives the content without
                // line breaks.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                    String line = reader.readLine();
                    while (line != null) {
                        result.append(line);
                        line = reader.readLine();
                    }
                }
            }
            return result.toString();
        } catch (IOException e) {
            ErrorLogger.instance.logError(e);
            showUnknownError();
            return null;
        }
    }

    /**
     * Attaches the settings listener again; restoreItems detaches it before writing and reattaches
     * it here only when applying fails.
     */
    private void registerPrefListener() {
        AppSettings settings = AppSettings.INSTANCE;
        settings.getPrefs().registerOnSharedPreferenceChangeListener(settings.getPrefsListener());
    }

    private void unregisterPrefListener() {
        AppSettings settings = AppSettings.INSTANCE;
        settings.getPrefs().unregisterOnSharedPreferenceChangeListener(settings.getPrefsListener());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The document branches test requestCode first, so a cancelled picker falls through
        // silently; every other request code belongs to the widget chain.
        if (requestCode == openDocumentRequest) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data != null ? data.getData() : null;
                if (uri == null) {
                    showUnknownError();
                    return;
                }
                String backup = readBackupFile(uri);
                // readBackupFile has shown why it refused the file
                if (backup == null) return;
                handleRestoreResult(backup);
            }
        } else if (requestCode == createDocumentRequest) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data != null ? data.getData() : null;
                if (uri == null) {
                    showBackupError();
                    return;
                }
                writeBackupToUri(uri);
            }
        } else if (data == null) {
            // A cancel without data releases the id allocated in bindWidget as well.
            if (resultCode == Activity.RESULT_CANCELED)
                AUGApplication.widgetServices.getHost().deleteAppWidgetId(currentWidgetId);
            // Advances the chain whatever the result code was, so one failed widget never stops
            // the rest.
            bindNextWidgetAfterStep();
        } else {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == widgetBindRequest)
                    handleWidgetBind(data);
                else if (requestCode == widgetConfigRequest)
                    finishWidgetAdd(data);
            } else {
                // Only a cancel frees the id carried in the result; any other non-OK result just
                // advances.
                if (resultCode == Activity.RESULT_CANCELED) {
                    int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                    if (appWidgetId != -1) {
                        AUGApplication.AppWidgetServices widgetServices = AUGApplication.widgetServices;
                        widgetServices.getHost().deleteAppWidgetId(appWidgetId);
                    }
                }
                bindNextWidgetAfterStep();
            }
        }
    }

    /**
     * Every widget step ends here, whether it bound, was skipped or failed, so currentIndex rises
     * exactly once per widget.
     */
    private void bindNextWidgetAfterStep() {
        currentIndex++;
        bindNextWidget();
    }

    /**
     * Widgets are re-bound one at a time. Each step either finishes at once and moves on through
     * bindNextWidgetAfterStep, or starts an activity whose result resumes the chain in
     * onActivityResult. With an empty list the success dialog shows at once. An exception here is
     * logged and that widget is skipped.
     */
    private void bindNextWidget() {
        if (currentIndex >= widgets.size()) {
            showRestoreSuccess();
            return;
        }
        ItemInfo widget = widgets.get(currentIndex);
        try {
            String packageName = widget.getPackageName();
            String className = widget.getClassName();
            AppSettings settings = AppSettings.INSTANCE;
            // Drops as many leading characters as the marker has, so stored class names must carry
            // that prefix; a name shorter than the marker throws, and the catch below skips that
            // widget.
            className = className.substring(settings.getBangMarker().length());
            ComponentName cn = new ComponentName(packageName, className);
            bindWidget(cn, widget);
        } catch (Exception e) {
            ErrorLogger.instance.logError(e);
            bindNextWidgetAfterStep();
        }
    }

    /**
     * Allocates a fresh host id for each saved widget. If binding is already allowed, the widget
     * is stored at once or its configure activity is started; otherwise the user is asked through
     * the system bind dialog, unless isWidgetRestricted forbids it, in which case a toast explains
     * and the widget is skipped.
     */
    private void bindWidget(ComponentName cn, ItemInfo info) {
        AUGApplication.AppWidgetServices widgetServices = AUGApplication.widgetServices;
        int appWidgetId = widgetServices.getHost().allocateAppWidgetId();
        // Set before any activity is launched so that finishWidgetAdd and the cancel path in
        // onActivityResult act on this widget and id.
        currentWidget = info;
        currentWidgetId = appWidgetId;
        if (widgetServices.getManager().bindAppWidgetIdIfAllowed(appWidgetId, cn)) {
            AppWidgetProviderInfo appWidgetInfo = widgetServices.getManager().getAppWidgetInfo(appWidgetId);
            if (appWidgetInfo.configure != null)
                configureWidget(appWidgetId, appWidgetInfo);
            else {
                // With no configure activity, the new id is written into the saved item and
                // stored, and the chain continues without leaving this screen.
                currentWidget.setWidgetId(appWidgetId);
                ItemDao.INSTANCE.insertItem(currentWidget);
                bindNextWidgetAfterStep();
            }

        } else {
            if (!isWidgetRestricted()) {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, cn);
                addCustomExtras(intent);
                startActivityForResult(intent, widgetBindRequest);
            } else {
                String message = getString(R.string.widget_permission_on_special_case);
                showToast(message);
                bindNextWidgetAfterStep();
            }
        }
    }

    /**
     * Below API 26 there is never a restriction. Otherwise it is restricted only when the locked
     * table's last row has 1 in its first column and the owner check below ends true.
     */
    private boolean isWidgetRestricted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean isLocked = false;
            DatabaseManager db = DatabaseManager.instance;
            Cursor lockCheck = db.getLockDb().rawQuery("SELECT * FROM locked", null);
            // the last row decides
            while (lockCheck.moveToNext()) {
                isLocked = lockCheck.getInt(0) == 1;
            }
            lockCheck.close();
            if (isLocked) {
                // stays true when the owner table has no rows; otherwise the last row decides
                boolean isOwner = true;
                Cursor ownerCheck = db.getLockDb().rawQuery("SELECT * FROM owner", null);
                while (ownerCheck.moveToNext())
                    isOwner = ownerCheck.getInt(0) != 1;
                ownerCheck.close();
                return isOwner;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Takes the id from the result extras rather than currentWidgetId, stores the item with it,
     * and advances.
     */
    private void finishWidgetAdd(Intent data) {
        int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        currentWidget.setWidgetId(appWidgetId);
        ItemDao.INSTANCE.insertItem(currentWidget);
        bindNextWidgetAfterStep();
    }

    /**
     * After the user grants binding, a provider with a configure activity gets another round trip;
     * otherwise the item is stored at once.
     */
    private void handleWidgetBind(Intent data) {
        int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AUGApplication.AppWidgetServices widgetServices = AUGApplication.widgetServices;
        AppWidgetProviderInfo appWidgetInfo = widgetServices.getManager().getAppWidgetInfo(appWidgetId);
        if (appWidgetInfo.configure != null)
            configureWidget(appWidgetId, appWidgetInfo);
        else finishWidgetAdd(data);
    }

    /**
     * Both extras are empty lists, so the bind dialog gets no extra custom widgets to offer.
     */
    private void addCustomExtras(Intent intent) {
        intent.putParcelableArrayListExtra(
                AppWidgetManager.EXTRA_CUSTOM_INFO, new ArrayList<>());
        intent.putParcelableArrayListExtra(
                AppWidgetManager.EXTRA_CUSTOM_EXTRAS, new ArrayList<>());
    }

    /**
     * From Lollipop the host starts the provider's configure activity itself; older releases send
     * ACTION_APPWIDGET_CONFIGURE directly. In both cases the result returns under
     * widgetConfigRequest.
     */
    private void configureWidget(int appWidgetId, AppWidgetProviderInfo appWidgetInfo) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AUGApplication.widgetServices.getHost()
                        .startAppWidgetConfigureActivityForResult(this, appWidgetId, 0,
                                widgetConfigRequest, null);
            } else {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                intent.setComponent(appWidgetInfo.configure);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                startActivityForResult(intent, widgetConfigRequest);
            }
        } catch (Exception e) {
            // If the configure activity cannot start, the widget is skipped without storing it and
            // without freeing its id.
            bindNextWidgetAfterStep();
        }
    }

    /**
     * restoreBackup returns a list whose first entry is a status word and whose remaining entries
     * are section tags; the status is removed before the tags are used.
     */
    private void handleRestoreResult(String data) {
        // restoreItems later calls applySettings on this same instance, so a restore must pass
        // through here first.
        backupEngine = new BackupManager(BackUpRestore.this);
        List<String> options = backupEngine.restoreBackup(data);
        String result = options.get(0);
        options.remove(0);
        switch (result) {
            case "HIGHER VERSION":
                showHigherVersionError();
                break;
            case "NOT VALID FILE":
                showFileCorruptedError();
                break;
            case "NOT VALID VERSION":
                showInvalidVersionError();
                break;
            case "SUCCESS": {
                // A LinkedHashMap keyed by label merges duplicates while keeping first-seen order:
                // tags [HOME], [DOCK-BK], [APP-DRAWER] give labels home, home, drawer, so two
                // picker entries. The tag values are not used later; the picker expands each label
                // again through itemsForCategory.
                Map<String, String> opt = new LinkedHashMap<>();
                for (String s : options) opt.put(labelForCategory(s), s);
                String[] items = new String[opt.size()];
                Arrays.fill(items, "");
                int i = 0;
                for (String k : opt.keySet()) {
                    items[i++] = k;
                }
                showItemPicker(items, false);
                break;
            }
            case "UNKNOWN ERROR":
                showUnknownError();
                break;
            // A status not listed here shows nothing.
            default:
                break;
        }
    }

    /**
     * The preference listener is detached while restored settings are written. It is reattached
     * only on failure, which the restore-failed message tells. On success the flow ends in the
     * non-cancelable success dialog, which leads to restartApp.
     */
    private void restoreItems(List<String> items) {
        showProgress();
        unregisterPrefListener();
        new Thread(() -> {
            boolean result = backupEngine.applySettings(items);
            runOnUiThread(() -> {
                dismissProgress();
                if (result) {
                    widgets = backupEngine.getItems();
                    currentIndex = 0;
                    bindNextWidget();
                } else {
                    registerPrefListener();
                    showUnknownError();
                }
            });
        }).start();
    }

    /**
     * Relaunches the app's launcher activity in a cleared task, then ends this process so the next
     * start is a fresh process.
     */
    private void restartApp() {
        PackageManager pm = getPackageManager();
        Intent intent = Objects.requireNonNull(pm.getLaunchIntentForPackage(getPackageName()));
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        startActivity(mainIntent);
        System.exit(0);
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequest);
    }

    /**
     * A grant only re-runs the check, which then returns true without acting, so the user must tap
     * backup or restore again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == storagePermissionRequest) {
            if (grantResults.length != 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkStoragePermission();
            }
        }
    }

    /**
     * Returns true only when the permission is already held. Otherwise it either shows the
     * rationale dialog, whose button requests the permission through the showMessageDialog
     * callback, or requests it directly, and returns false either way.
     */
    private boolean checkStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show custom dialog
                showMessageDialog(R.string.bkup_need_storage_permission,
                        R.drawable.ic_info_black_48dp,
                        R.string.got_it, null);
            } else {
                requestStoragePermission();
            }
            return false;
        } else return true;
    }

    /**
     * Button handler from the layout; it opens the category picker in backup mode with every
     * label.
     */
    public void backUpData(View view) {
        if (checkStoragePermission()) {
            showItemPicker(items, true);
        }
    }

    /**
     * Button handler from the layout; the restore picker only appears after a document is chosen
     * and parsed.
     */
    public void restoreData(View view) {
        if (checkStoragePermission()) {
            openRestoreDocument();
        }
    }

    /**
     * Closes the picker and the spinner when the screen leaves view; worker threads keep running
     * and post their results back later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (itemDialog != null) {
            itemDialog.dismiss();
        }
        dismissProgress();
    }
}
