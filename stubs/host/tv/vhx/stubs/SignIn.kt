// Stand-in for the sign-in service: the one call that marks the user signed in.
package tv.vhx.stubs

import tv.vhx.VHXApplication

object SignIn {
    fun signIn() {
        VHXApplication.preferences.isLoggedIn = true
    }
}
