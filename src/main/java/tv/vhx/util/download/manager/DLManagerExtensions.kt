/*
 * Exposes the API client's offline-content API as one top-level value.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.client.VimeoOTTApiClient

val offlineContentApi: VimeoOTTApiClient.OfflineContentApi = VimeoOTTApiClient.offlineContentApi
