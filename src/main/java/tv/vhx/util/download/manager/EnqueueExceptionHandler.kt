/*
 * Passes every error it receives straight to DLManager.handleExceptions.
 */
package tv.vhx.util.download.manager

internal class EnqueueExceptionHandler : Function1<Throwable, Unit> {

    override fun invoke(error: Throwable) {
        DLManager.handleExceptions(error)
    }

}
