package tv.vhx.home

import androidx.lifecycle.MutableLiveData
import tv.vhx.VHXApplication

object NotificationBadgeManager {

    /** Whether the library shows its badge; the home screen observes it. */
    val showBadgeForLibrary by lazy { MutableLiveData(VHXApplication.preferences.showBadgeForLibrary) }

    fun updateShowBadgeForLibrary(show: Boolean) {
        VHXApplication.preferences.showBadgeForLibrary = show
        showBadgeForLibrary.postValue(show)
    }
}
