/*
 * Passes each error it receives on to the held manager's handleExceptions.
 */
package tv.vhx.util.download.manager

internal class StopErrorHandler(
    private val manager: DLManager
) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        manager.handleExceptions(throwable)
    }
}
