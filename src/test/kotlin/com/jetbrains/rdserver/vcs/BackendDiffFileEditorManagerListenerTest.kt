/*
 * Checks that opening a diff for one client also selects it for the clients registered as its
 * followers. The host's local client gets it too once that client follows, and a client that
 * follows nobody sees nothing. Followers are registered through FollowMeManager, and selections
 * are read back per client with selectedFile. Each assertion comes right after open, with no
 * waiting.
 */
package com.jetbrains.rdserver.vcs

import com.intellij.codeWithMe.ClientId
import com.intellij.diff.editor.DiffVirtualFile
import com.jetbrains.rdserver.followMe.FollowMeManager
import com.jetbrains.rdserver.testFixtures.connectRemoteClient
import com.jetbrains.rdserver.testFixtures.open
import com.jetbrains.rdserver.testFixtures.openTestProject
import com.jetbrains.rdserver.testFixtures.selectedFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BackendDiffFileEditorManagerListenerTest {
  /**
   * A concrete subclass, since DiffVirtualFile is abstract.
   */
  private class Diff(name: String) : DiffVirtualFile(name)

  @Test
  fun `a selected diff opens for the followers of the client that selected it, and on the host when it follows, until the follow ends`() {
    val project = openTestProject()
    val leader = connectRemoteClient(project, "leader").clientId
    val follower = connectRemoteClient(project, "follower").clientId
    val loner = connectRemoteClient(project, "loner").clientId
    /**
     * From here on, follower follows leader, and loner follows nobody.
     */
    FollowMeManager.getInstance(project).registerFollower(follower, leader)

    val first = Diff("first")
    project.open(leader, first)
    assertEquals(first, project.selectedFile(follower))
    assertNull(project.selectedFile(loner))
    /**
     * The host's local client does not follow yet, so nothing is selected for it.
     */
    assertNull(project.selectedFile(ClientId.localId))

    /**
     * The host's own local id now follows leader as well.
     */
    FollowMeManager.getInstance(project).registerFollower(ClientId.localId, leader)
    val second = Diff("second")
    project.open(leader, second)
    assertEquals(second, project.selectedFile(ClientId.localId))
    assertEquals(second, project.selectedFile(follower))
    assertNull(project.selectedFile(loner))

    FollowMeManager.getInstance(project).unregisterFollower(follower)
    project.open(leader, Diff("third"))
    /**
     * Once unregistered, the follower keeps the second diff and does not get the third.
     */
    assertEquals(second, project.selectedFile(follower))
  }
}
