package com.jetbrains.rd.platform.codeWithMe.connection

/** Where a connection stands while it has no traffic. */
enum class IdleState { INITIAL }
