/*
 * Queries a section asks at restore; FolderSettings reads isSameSize and getWidth to refit its
 * grid.
 */
package app.backup;

/**
 * What a backup section asks about this device: its screen size, whether that is the size the
 * backup was made on, and whether it runs below Oreo. Given to each section; BackupManager answers.
 */
public interface DeviceInfo {
    boolean isBeforeOreo();

    int getHeight();

    boolean isSameSize();

    int getWidth();
}
