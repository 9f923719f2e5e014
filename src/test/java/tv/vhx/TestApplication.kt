package tv.vhx

import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.util.download.manager.DLManager

/**
 * Robolectric makes a new Application for each test of a class in one process, where the app's
 * objects live on: from the second on, the download manager is let start again and connectivity is
 * watched anew, on an empty offline store.
 */
class TestApplication : VHXApplication() {
    override fun onCreate() {
        if (created) {
            DLManager::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(null, false)
        }
        super.onCreate()
        if (created) {
            ConnectivityHelper.init()
            store.deleteAll()
        }
        created = true
    }

    private companion object {
        var created = false
    }
}
