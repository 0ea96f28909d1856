/*
 * Sends any throwable to the shared ErrorLogger instance's logError.
 */
package app.gl.dialogs

fun Throwable.logException() = ErrorLogger.instance.logError(this)
