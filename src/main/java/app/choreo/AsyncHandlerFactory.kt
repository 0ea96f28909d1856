/*
 * Builds main-thread Handlers whose messages can be marked asynchronous, and wraps one as a
 * coroutine dispatcher. `createHandler` picks a construction path by API level: on API 28 and
 * later it calls `createAsync` through reflection. Before that it uses the hidden three-argument
 * constructor, falling back to an ordinary Handler.
 */
package app.choreo

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

object AsyncHandlerFactory {
    @Volatile
    private var choreographer: Choreographer? = null

    @JvmField
    val asyncHandler: HandlerDispatcher? = runCatching {
        createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher()
    }.getOrNull()

    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (!async) {
            return Handler(looper)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
            // There is no catch on this path, so reflection errors propagate to the caller.
            return method.invoke(null, looper) as Handler
        }
        return try {
            val ctor = Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType,
            )
            ctor.newInstance(looper, null, true)
        } catch (e: NoSuchMethodException) {
            // Without the hidden constructor the Handler is synchronous, so the `async` request is
            // silently dropped.
            Handler(looper)
        }
    }
}
