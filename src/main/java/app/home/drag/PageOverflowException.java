/*
 * Unchecked; resolveOffset throws it when a page offset reaches the page count.
 */
package app.home.drag;

public final class PageOverflowException extends RuntimeException {
}
