package com.jetbrains.rd.ide.model

/** An action that the host registers with a client. */
open class ActionRegistrationModel(val id: String)

class ActionBaseModel(id: String) : ActionRegistrationModel(id)
