/*
 * Runs an optional callback when a subscription starts; the Disposable is unused, and a null
 * callback does nothing.
 */
package tv.vhx.util.download.manager

import io.reactivex.disposables.Disposable

internal class CancelSyncStartListener(
        private val startAction: (() -> Unit)?
) : Function1<Disposable, Unit> {

    override fun invoke(disposable: Disposable) {
        startAction?.invoke()
    }
}
