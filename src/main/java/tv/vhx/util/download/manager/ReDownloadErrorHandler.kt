/*
 * Forwards any error it is given to the held manager's handleExceptions.
 */
package tv.vhx.util.download.manager

internal class ReDownloadErrorHandler(
    private val manager: DLManager
) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        manager.handleExceptions(throwable)
    }
}
