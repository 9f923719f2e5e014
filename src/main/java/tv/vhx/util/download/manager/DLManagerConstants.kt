/*
 * Holds fixed values: two redirect host names and a download limit of one.
 */
package tv.vhx.util.download.manager

internal val REDIRECT_HOST_NAMES = listOf("player.vimeo.com", "player-canary.cloud.vimeo.com")
const val MAX_SIMULTANEOUS_DOWNLOADS = 1
