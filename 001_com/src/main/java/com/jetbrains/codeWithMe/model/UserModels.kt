package com.jetbrains.codeWithMe.model

/** The token that a guest connects with. */
class ConnectionToken(val value: String)

/** A user of a shared session, as the protocol shows it. */
class RdUserModel(val name: String)
