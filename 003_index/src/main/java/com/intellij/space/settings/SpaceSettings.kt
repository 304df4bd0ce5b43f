/*
 * Models sign-in as Disconnected or Connected with server and workspace, and keeps the last server
 * URL in an application-wide settings service.
 */
package com.intellij.space.settings

import circlet.workspaces.Workspace
import com.intellij.openapi.components.service

sealed class SpaceLoginState {
  data object Disconnected : SpaceLoginState()
  class Connected(val server: String, val workspace: Workspace) : SpaceLoginState()
}

class SpaceServerSettings {
  /** The server last signed in to; blank before. */
  var server = ""
}

class SpaceSettings {
  val serverSettings = SpaceServerSettings()

  companion object {
    fun getInstance(): SpaceSettings = service()
  }
}
