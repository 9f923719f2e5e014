/*
 * Download manager errors; DownloadActionHandler catches the AuthenticationException thrown by
 * enqueue.
 */
package tv.vhx.util.download.manager

object Exceptions {
    class InvalidStateException(message: String) : Exception(message)

    class AuthenticationException : Exception("The user is not signed in")

    class FileNotFoundException(message: String? = null) : Exception(message)
}
