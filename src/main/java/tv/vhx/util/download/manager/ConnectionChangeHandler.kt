/*
 * Forwards any connection type change to DLManager; the new type is ignored, so every change makes
 * the same notify call.
 */
package tv.vhx.util.download.manager

import tv.vhx.util.download.ConnectionType

internal object ConnectionChangeHandler : Function1<ConnectionType, Unit> {

    override fun invoke(connectionType: ConnectionType) {
        DLManager.notifyConnectionOrSettingsChanged()
    }

}
