package com.jetbrains.rdserver.links

/** Keeps the join links that the host last emitted. */
class JoinLinksService {
  class Options {
    @Volatile
    var links: List<String> = emptyList()
      private set

    fun emitLinks(vararg links: String) {
      this.links = links.toList()
    }
  }

  private val options = Options()

  fun options(): Options = options

  companion object {
    val instance: JoinLinksService = JoinLinksService()
  }
}
