package app.gl.dialogs;

// logException Exception extension
public final class ExceptionLogKt {
    /**
     * Passes the error to ErrorLogger, which currently discards it.
     */
    public static final void logException(Exception e) {
        ErrorLogger.instance.logError(e);
    }
}
