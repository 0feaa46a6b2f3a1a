// Stand-in for the IDE platform's usage statistics: nothing is collected here.
package com.intellij.featureStatistics.fusCollectors

object LifecycleUsageTriggerCollector {
  fun onIdeStart() {}
}
