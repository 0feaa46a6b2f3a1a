/*
 * Keeps one follow record per follower client in a concurrent map and ties each record to its own
 * lifetime. Registering creates a fresh lifetime, replaces any earlier record and terminates that
 * record's lifetime, then builds a synchronizer and subscribes it to editor-manager and
 * file-opened events through a message-bus connection that closes when the lifetime ends.
 * Unregistering removes the record and terminates its lifetime. The query methods only read the
 * map.
 */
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
  private class Follow(val whom: ClientId, val fullSync: Boolean, val lifetime: LifetimeDefinition)

  private val follows = ConcurrentHashMap<ClientId, Follow>()

  fun registerFollower(who: ClientId, whom: ClientId, fullSync: Boolean = false) {
    val lifetime = LifetimeDefinition()
    /**
     * put returns the record it replaced, so a follower who switches leaders has the old
     * synchronizer's lifetime ended. For example, A following B and then C terminates the lifetime
     * of the B follow.
     */
    follows.put(who, Follow(whom, fullSync, lifetime))?.lifetime?.terminate()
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
    follows.remove(who)?.lifetime?.terminate()
  }

  fun isFollowing(who: ClientId, whom: ClientId): Boolean = follows[who]?.whom == whom

  fun isHostFollowingClient(clientId: ClientId): Boolean = isFollowing(ClientId.localId, clientId)

  fun isFullSyncBetween(who: ClientId, whom: ClientId): Boolean = follows[who]?.let { it.whom == whom && it.fullSync } == true

  companion object {
    fun getInstance(project: Project): FollowMeManager = project.service()
  }
}
