package com.jetbrains.rdserver.followMe

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileOpenedSyncListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.editors.FollowMeSynchronizer
import java.util.concurrent.ConcurrentHashMap

/** Who follows whom in a project; the host follows as [ClientId.localId]. Each follow has a synchronizer that lives while it lasts. */
class FollowMeManager(private val project: Project) {
  private val leaders = ConcurrentHashMap<ClientId, ClientId>()
  private val fullSyncFollowers = ConcurrentHashMap.newKeySet<ClientId>()
  private val follows = ConcurrentHashMap<ClientId, LifetimeDefinition>()

  fun registerFollower(who: ClientId, whom: ClientId, fullSync: Boolean = false) {
    leaders[who] = whom
    if (fullSync) fullSyncFollowers += who else fullSyncFollowers -= who
    val lifetime = LifetimeDefinition()
    follows.put(who, lifetime)?.terminate()
    try {
      val synchronizer = FollowMeSynchronizer(lifetime, who, whom, project)
      val connection = project.messageBus.connect(lifetime.createNestedDisposable())
      connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, synchronizer)
      connection.subscribe(FileOpenedSyncListener.TOPIC, synchronizer.openedSyncListener)
    }
    catch (t: Throwable) {
      logger<FollowMeManager>().error("Synchronizer of $who following $whom failed to load: $t", t)
    }
  }

  fun unregisterFollower(who: ClientId) {
    leaders.remove(who)
    fullSyncFollowers -= who
    follows.remove(who)?.terminate()
  }

  fun isFollowing(who: ClientId, whom: ClientId): Boolean = leaders[who] == whom

  fun isHostFollowingClient(clientId: ClientId): Boolean = isFollowing(ClientId.localId, clientId)

  fun isFullSyncBetween(who: ClientId, whom: ClientId): Boolean = isFollowing(who, whom) && who in fullSyncFollowers

  companion object {
    fun getInstance(project: Project): FollowMeManager = project.service()
  }
}
