package app.gl.dialogs;

// logException for Java callers; Kotlin code calls Throwable.logException (Logging.kt).
public final class ExceptionLog {
    /**
     * Passes the error to ErrorLogger, which currently discards it.
     */
    public static final void logException(Exception e) {
        ErrorLogger.instance.logError(e);
    }
}
