package com.jetbrains.rd.platform.codeWithMe.ui

import com.intellij.openapi.components.service

/** What a wire has sent and received. */
interface WireStats

/** The wires whose traffic is counted. */
interface WireStatsRegistryService {
  fun getRegisteredWires(): List<WireStats>

  companion object {
    fun getInstance(): WireStatsRegistryService = service()
  }
}

object WireStatsPresentationUtil {
  fun getWireStatsPresentableText(wires: List<WireStats>): String = wires.joinToString("\n")
}
