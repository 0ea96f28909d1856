/*
 * A single-method listener that takes one FontRequestLoader.Result per load.
 */
package app.font.loader;

/**
 * Receives the outcome of a FontRequestLoader load.
 */
interface FontLoadCallback {
    void onTypefaceResult(FontRequestLoader.Result result);
}
