/*
 * Client-side action contracts: a message-bus topic that announces the actions the host
 * registered, and a per-session service that expands action groups and waits for pending requests.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.ActionRegistrationModel

/** Hears of the actions that the host registers with this client. */
interface FrontendActionRegistrationListener {
  fun afterActionRegistration(models: List<ActionRegistrationModel>)

  companion object {
    @JvmField
    val TOPIC: Topic<FrontendActionRegistrationListener> = Topic(FrontendActionRegistrationListener::class.java)
  }
}

/** Updates and expands the host's actions for a client session. */
interface FrontendAsyncActionHost {
  /**
   * Takes original, a suspend producer of the group's children, alongside the place and the action
   * id.
   */
  suspend fun expandActionGroupAsync(presentationFactory: PresentationFactory, context: DataContext, place: String, actionId: String,
                                     isToolbarAction: Boolean, original: suspend () -> List<AnAction>): List<AnAction>

  suspend fun awaitPendingRequests(actionId: String, place: String)

  companion object {
    // One instance per session, looked up among that session's own services.
    fun getInstance(session: ClientAppSession): FrontendAsyncActionHost = session.service()
  }
}
