/*
 * Declares the dialog that decides whether a guest may join, and a service that builds one for a
 * project, user name and client id; callers read the answer through the dialog's result future.
 */
package com.jetbrains.rd.platform.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.codeWithMe.model.ConnectionToken
import java.util.concurrent.CompletableFuture

/** The dialog that asks whether a guest may join; [result] completes with the answer. */
abstract class CWMBaseAcceptUserDialog : DialogWrapper() {
  /**
   * A CompletableFuture keeps only its first completion.
   */
  val result: CompletableFuture<Boolean> = CompletableFuture()

  abstract fun setFingerprintString(fingerprint: String)

  abstract fun setToken(token: ConnectionToken?)
}

interface AcceptUserDialogService {
  fun createAcceptUserDialog(project: Project, userName: String, clientId: ClientId): CWMBaseAcceptUserDialog

  companion object {
    fun getInstance(): AcceptUserDialogService = service()
  }
}
