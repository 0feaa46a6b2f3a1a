package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Whether the connection widget's settings are in force; the widget's tab is there whenever this service is. */
class ConnectionConfigurationWidgetService {
  @Volatile
  var isEnabled: Boolean = false

  fun isAvailable(): Boolean = true
}

/** Hears when the connection widget's settings are switched on or off. */
interface ConnectionConfigurationWidgetInternalListener {
  fun onStateChanged(state: Boolean)

  companion object {
    @JvmField
    val TOPIC: Topic<ConnectionConfigurationWidgetInternalListener> = Topic(ConnectionConfigurationWidgetInternalListener::class.java)
  }
}

/** A tab of the control center, shown on one side of the connection. */
interface ConnectionConfigInternalWidgetCustomizationSingleSide {
  fun isAvailable(project: Project): Boolean

  fun getControl(lifetime: Lifetime, project: Project): BeControl
}

enum class PingKind {
  DIRECT, UI;

  val description: String get() = name
}

/** Holds up the event-dispatch thread for [delay] every [PERIOD], to try the connection with a slower UI. */
internal class ConnectionWidgetDelayableUiProcessor(private val scope: CoroutineScope) {
  @Volatile
  var delay: Duration = Duration.ZERO

  fun launchUiDelaysProcessor() {
    scope.launch(Dispatchers.EDT) {
      while (isActive) {
        if (delay.isPositive()) Thread.sleep(delay.inWholeMilliseconds)
        delay(PERIOD)
      }
    }
  }

  private companion object {
    val PERIOD = 500.milliseconds
  }
}
