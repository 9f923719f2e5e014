/*
 * Download states, stored as codes in the videos table. from maps either a stored code, with
 * unknown codes becoming NONE, or a DownloadToGo state.
 */
package tv.vhx.api.models.video

import com.kaltura.dtg.DownloadState

enum class DownloadStatus(val code: Int) {
    QUEUED(0),
    STARTING(1),
    IN_PROGRESS(2),
    PAUSED(4),
    COMPLETED(8),
    STOPPED(16),
    FAILED(32),
    WAITING_CONNECTION(64),
    NONE(128);

    companion object {
        fun from(code: Int): DownloadStatus = values().firstOrNull { it.code == code } ?: NONE

        /**
         * NEW and INFO_LOADED both map to STARTING, which countRunningDownloads counts as running.
         */
        fun from(state: DownloadState): DownloadStatus = when (state) {
            DownloadState.NEW, DownloadState.INFO_LOADED -> STARTING
            DownloadState.IN_PROGRESS -> IN_PROGRESS
            DownloadState.PAUSED -> PAUSED
            DownloadState.COMPLETED -> COMPLETED
            DownloadState.FAILED -> FAILED
        }
    }
}
