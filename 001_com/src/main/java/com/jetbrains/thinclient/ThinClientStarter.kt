/*
 * A client starter that takes all of its behaviour from ThinClientStarterBase.
 */
package com.jetbrains.thinclient

class ThinClientStarter : ThinClientStarterBase()
