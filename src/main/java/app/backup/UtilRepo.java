package app.backup;

/**
 * Given to each backup section; BackupManager answers with this device's screen size.
 */
public interface UtilRepo {
    boolean isBeforeOreo();

    int getHeight();

    boolean isSameSize();

    int getWidth();
}
