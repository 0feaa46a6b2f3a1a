package com.jetbrains.rdserver.unattendedHost.status

/** Keeps whether the host renews its status in the recent-hosts list. */
object UnattendedHostRecentTrackingHelper {
  @Volatile
  var isRenewingStatus: Boolean = false
    private set

  fun startCommonStatusRenewal() {
    isRenewingStatus = true
  }
}
