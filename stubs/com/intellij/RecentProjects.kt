// Stand-in for the host IDE's recent projects and their stored state.
package com.intellij.ide

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import java.awt.Rectangle

class RecentProjectManagerState {
  var additionalInfo: MutableMap<String, RecentProjectMetaInfo> = LinkedHashMap()
}

/**
 * Holds just two of the IDE's many recorded per-project fields.
 */
class RecentProjectMetaInfo {
  var projectOpenTimestamp: Long = 0
  var windowBounds: Rectangle? = null
}

@State(name = "RecentProjectsManager", storages = [Storage("recentProjects.xml")])
abstract class RecentProjectsManagerBase : PersistentStateComponent<RecentProjectManagerState>
