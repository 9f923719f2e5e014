package tv.vhx.tablet

import tv.vhx.home.HomeActivity

/** The home screen as opened on tablets. */
class HomeTabletActivity : HomeActivity()
