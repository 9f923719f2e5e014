// Stand-in for the video player SDK's catalogue item type.
package com.vimeo.player.ott.models

interface Item {
    val id: Long
    val title: String?
}
