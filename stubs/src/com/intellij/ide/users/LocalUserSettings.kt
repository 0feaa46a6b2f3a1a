// Stand-in for the IDE platform's local user name setting.
package com.intellij.ide.users

object LocalUserSettings {
  val defaultSystemUserName: String = System.getProperty("user.name")

  @Volatile
  var userName: String = defaultSystemUserName
}
