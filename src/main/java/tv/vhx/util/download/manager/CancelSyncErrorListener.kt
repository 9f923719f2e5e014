/*
 * Adapts an optional no-argument callback into an error handler that ignores the throwable itself.
 */
package tv.vhx.util.download.manager

internal class CancelSyncErrorListener(
        private val errorAction: (() -> Unit)?
) : Function1<Throwable, Unit> {

    override fun invoke(e: Throwable) {
        errorAction?.invoke()
    }
}
