/*
 * Resolves a FontRequest and style into a Typeface. It queries the font provider through
 * FontsContractCompat, folds the status and per-font codes into one int result code, and builds
 * the typeface from the returned fonts. Successful typefaces go into a shared LRU cache keyed by
 * identifier and style, and each entry point checks that cache first. The async path records
 * callbacks per key under a lock, so only the first caller for a key starts a load and every
 * waiting callback gets the same Result. The sync path loads on the calling thread or waits on the
 * shared executor with a timeout.
 */
package app.font.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Loads typefaces through FontsContractCompat, stores each successful one in typefaceCache under
 * its cache key, and lets concurrent async requests for one key share a single load.
 */
class FontRequestLoader {
    /**
     * Guards pendingRequests. Callers register under it and the completion handler removes the
     * key's list under it, so a reply cannot be appended after its list has been taken.
     */
    final static Object requestLock = new Object();

    /**
     * Maps a cache key to the replies waiting on the single load in flight for that key. A key is
     * present only from the first async request until its load completes.
     */
    final static SimpleArrayMap<String, ArrayList<Consumer<Result>>> pendingRequests = new SimpleArrayMap<>();
    private static final ExecutorService fontExecutor = ExecutorHelper.createExecutor("fonts-androidx",
            10, 10000);
    /**
     * Holds at most 16 typefaces, because LruCache counts each entry as size 1 unless sizeOf is
     * overridden; loadTypeface is the only code that fills it.
     */
    final static LruCache<String, Typeface> typefaceCache = new LruCache<>(16);

    /**
     * Keys combine identifier and style, so one request in two styles is cached twice: identifier
     * "q" with style 1 gives "q-1".
     */
    private static String buildCacheKey(FontRequest request, int style) {
        return request.getIdentifier() + "-" + style;
    }

    /**
     * Folds a fetch result into one code, where 0 means the fonts can be used. With status 0, font
     * codes [0, 2] give 2, [0, -5] give -3, and no fonts give 1; status 1 gives -2, and any other
     * status gives -3.
     */
    @SuppressLint("WrongConstant")
    private static int resultCodeOf(FontsContractCompat.FontFamilyResult result) {
        if (result.getStatusCode() == 0) {
            final FontsContractCompat.FontInfo[] entries = result.getFonts();
            if (entries == null || entries.length == 0) {
                return 1;
            } else {
                // The first font with a nonzero code decides the result, and later fonts are not
                // examined.
                for (FontsContractCompat.FontInfo entry : entries) {
                    final int resultCode = entry.getResultCode();
                    if (resultCode != 0) {
                        if (resultCode < 0) {
                            return -3;
                        }
                        return resultCode;
                    }
                }
                return 0;
            }
        } else if (result.getStatusCode() == 1) {
            return -2;
        }
        return -3;
    }

    /**
     * Returns the cached typeface for cacheKey when there is one. Otherwise it fetches font info,
     * stops with the mapped code on any nonzero result, and builds the typeface, caching it only
     * when building succeeds. Exceptions other than NameNotFoundException propagate to the caller.
     */
    static Result loadTypeface(final String cacheKey, final Context context,
                               final FontRequest request, final int style) {
        Typeface cached = typefaceCache.get(cacheKey);
        if (cached != null) {
            return new Result(cached);
        }

        FontsContractCompat.FontFamilyResult result;
        try {
            result = FontsContractCompat.fetchFonts(context, null, request);
        } catch (PackageManager.NameNotFoundException e) {
            // A provider package that cannot be found yields -1 instead of an exception.
            return new Result(-1);
        }

        int resultCode = resultCodeOf(result);
        if (resultCode != 0) {
            return new Result(resultCode);
        }

        final Typeface typeface = TypefaceCompat.createFromFontInfo(
                context, null,
                result.getFonts(), style);
        if (typeface != null) {
            typefaceCache.put(cacheKey, typeface);
            return new Result(typeface);
        }
        // The font info was valid, but no typeface could be built from it.
        return new Result(-3);
    }

    /**
     * On a cache hit it invokes the callback on the calling thread and returns the typeface. On a
     * miss it returns null and delivers the Result through the callback once the shared load
     * finishes.
     */
    static Typeface getTypefaceAsync(final Context context,
                                     final FontRequest request, final int style,
                                     Executor executor,
                                     final FontLoadCallback callback) {
        final String key = buildCacheKey(request, style);
        Typeface typeface = typefaceCache.get(key);
        if (typeface != null) {
            callback.onTypefaceResult(new Result(typeface));
            return typeface;
        }

        // Wraps the callback so a null Result reaches it as code -3.
        final Consumer<Result> reply = new Consumer<Result>() {
            @Override
            public void accept(Result result) {
                if (result == null) {
                    result = new Result(-3);
                }
                callback.onTypefaceResult(result);
            }
        };

        // The in-flight check and the registration happen under one lock. If two callers miss the
        // cache together, exactly one creates the list and starts the fetch, and the other only
        // appends its reply.
        synchronized (requestLock) {
            final ArrayList<Consumer<Result>> pendingReplies = pendingRequests.get(key);
            if (pendingReplies != null) {
                pendingReplies.add(reply);
                return null; // Kick off a request only for the initial load request.
            }
            final ArrayList<Consumer<Result>> newRequestReplies = new ArrayList<>();
            newRequestReplies.add(reply);
            pendingRequests.put(key, newRequestReplies);
        }

        final Callable<Result> fetcher = new Callable<Result>() {
            @Override
            public Result call() {
                try {
                    return loadTypeface(key, context, request, style);
                } catch (Throwable t) {
                    // Any failure while loading is reported as an error result.
                    return new Result(-3);
                }
            }
        };
        if (executor == null) {
            executor = fontExecutor;
        }
        ExecutorHelper.execute(executor, fetcher, new Consumer<Result>() {
            @Override
            public void accept(final Result result) {
                final ArrayList<Consumer<Result>> replies;
                // The list is taken and the key removed under the lock, so a request arriving
                // afterwards starts a fresh load instead of joining a finished one.
                synchronized (requestLock) {
                    replies = pendingRequests.get(key);
                    if (replies == null) {
                        return;  // already handled.
                    }
                    pendingRequests.remove(key);
                }
                // Replies run outside the lock, in registration order, and each receives the same
                // Result instance.
                for (int i = 0; i < replies.size(); ++i) {
                    replies.get(i).accept(result);
                }
            }
        });

        return null;
    }

    /**
     * Blocking.
     */
    static Typeface getTypefaceSync(final Context context,
                                    final FontRequest request, FontLoadCallback callback,
                                    int style, int timeoutMillis) {
        // On every path that returns normally, the callback is called exactly once, and null is
        // returned whenever the Result holds no typeface.
        final String key = buildCacheKey(request, style);
        Typeface typeface = typefaceCache.get(key);
        if (typeface != null) {
            callback.onTypefaceResult(new Result(typeface));
            return typeface;
        }

        // A timeout of -1 loads on the calling thread with no time limit.
        if (timeoutMillis == -1) {
            Result result = loadTypeface(key, context, request, style);
            callback.onTypefaceResult(result);
            return result.typeface;
        }

        final Callable<Result> fetcher = new Callable<Result>() {
            @Override
            public Result call() {
                return loadTypeface(key, context, request, style);
            }
        };

        try {
            // Any other timeout runs the load on the shared font executor and waits for it through
            // ExecutorHelper.
            Result result = ExecutorHelper.executeAndWait(fontExecutor, fetcher, timeoutMillis);
            callback.onTypefaceResult(result);
            return result.typeface;
        } catch (InterruptedException e) {
            callback.onTypefaceResult(new Result(-3));
            return null;
        }
    }

    /**
     * Holds resulting typeface or result code from loading the font.
     */
    static final class Result {
        /**
         * Holds either a typeface with code 0 or a null typeface with the given code; each caller
         * of the typeface constructor passes a non-null value.
         */
        final int resultCode;
        final Typeface typeface;

        Result(int statusCode) {
            this.typeface = null;
            this.resultCode = statusCode;
        }

        @SuppressLint("WrongConstant")
        Result(Typeface typeface) {
            this.typeface = typeface;
            this.resultCode = 0;
        }

        @SuppressLint("WrongConstant")
        boolean isSuccess() {
            return this.resultCode == 0;
        }
    }
}
