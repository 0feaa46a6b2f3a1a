package com.jetbrains.rdserver.session

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.net.URI
import java.util.concurrent.CompletionStage

/** The shared session of a project: it listens for guests and makes links to join it. */
interface ProjectSessionHost {
  fun listen(host: String, port: Int)

  fun createSessionLink(): CompletionStage<URI>

  companion object {
    fun getInstance(project: Project): ProjectSessionHost = project.service()
  }
}
