package app.gl.dialogs;

// Simple error logging implemented as singlton
public final class ErrorLogger {
    /**
     * Single shared instance. The private constructor prevents any other from being created.
     */
    public static final ErrorLogger instance = new ErrorLogger();
    private static final String logFileName = "error_log.txt";

    private ErrorLogger() {}

    public final void logError(Throwable err) {
        // No-op: errors are currently discarded.
    }

    public final String getLogFileName() {
        return logFileName;
    }
}
