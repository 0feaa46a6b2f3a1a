package com.jetbrains.rdserver.lux.services

/** Keeps whether the welcome frame waits until a client has connected. */
class LuxHostService {
  @Volatile
  var isWelcomeFramePostponed: Boolean = false
    private set

  fun postponeWelcomeFrameShowing() {
    isWelcomeFramePostponed = true
  }

  companion object {
    private val instance = LuxHostService()

    fun getInstance(): LuxHostService = instance
  }
}
