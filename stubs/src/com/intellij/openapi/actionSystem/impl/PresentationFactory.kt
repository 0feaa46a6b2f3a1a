// Stand-in for the IDE platform's presentations by action and its update session.
package com.intellij.openapi.actionSystem.impl

class PresentationFactory

interface SuspendingUpdateSession
