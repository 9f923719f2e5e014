// Stand-in for the video player SDK's TLS 1.2 helper: nothing to enable on the API levels the app runs on.
package com.vimeo.player.ott.tls

import okhttp3.OkHttpClient

object EnableTls12 {
    @JvmStatic
    fun onPreApi22(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder
}
