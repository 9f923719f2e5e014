/*
 * A no-argument action that asks DLManager to prepare the next video for download.
 */
package tv.vhx.util.download.manager

internal object PrepareNextDownloadAction : Function0<Unit> {

    override fun invoke() {
        DLManager.prepareNextVideoToDownload()
    }

}
