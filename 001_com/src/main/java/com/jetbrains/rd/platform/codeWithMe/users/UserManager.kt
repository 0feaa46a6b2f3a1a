package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

/** The users of a project's shared session: who follows, and whether the session is on. */
class UserManager {
  val followers: ViewableList<RdUserModel> = ViewableList()
  val sessionEnabled: IProperty<Boolean> = Property(false)

  companion object {
    fun getInstance(project: Project): UserManager = project.service()
  }
}
