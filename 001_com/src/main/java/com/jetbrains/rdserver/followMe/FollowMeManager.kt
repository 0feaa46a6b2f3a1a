package com.jetbrains.rdserver.followMe

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/** Who follows whom in a project; the host follows as [ClientId.localId]. */
class FollowMeManager {
  private val leaders = ConcurrentHashMap<ClientId, ClientId>()
  private val fullSyncFollowers = ConcurrentHashMap.newKeySet<ClientId>()

  fun registerFollower(who: ClientId, whom: ClientId, fullSync: Boolean = false) {
    leaders[who] = whom
    if (fullSync) fullSyncFollowers += who else fullSyncFollowers -= who
  }

  fun unregisterFollower(who: ClientId) {
    leaders.remove(who)
    fullSyncFollowers -= who
  }

  fun isFollowing(who: ClientId, whom: ClientId): Boolean = leaders[who] == whom

  fun isHostFollowingClient(clientId: ClientId): Boolean = isFollowing(ClientId.localId, clientId)

  fun isFullSyncBetween(who: ClientId, whom: ClientId): Boolean = isFollowing(who, whom) && who in fullSyncFollowers

  companion object {
    fun getInstance(project: Project): FollowMeManager = project.service()
  }
}
