/*
 * Application service holding the sign-in state as a reactive property that starts Disconnected.
 */
package com.intellij.space.components

import circlet.platform.client.ApiServer
import com.intellij.openapi.components.service
import com.intellij.space.settings.SpaceLoginState
import com.intellij.space.settings.SpaceSettings
import kotlinx.coroutines.launch
import libraries.coroutines.extra.Lifetime
import runtime.reactive.mutableProperty

class SpaceWorkspaceComponent {
  val lifetime = Lifetime()

  val loginState = mutableProperty<SpaceLoginState>(SpaceLoginState.Disconnected)

  /**
   * Returns at once; sign-in runs in the given lifetime, and an unknown URL throws before any
   * state changes.
   */
  fun signInManually(server: String, lifetime: Lifetime, focusOnLogin: FocusOnLoginPolicy) {
    lifetime.launch {
      val workspace = ApiServer.at(server).signIn()
      // The server is saved before Connected is published, so code awaiting Connected already
      // finds it in the settings.
      SpaceSettings.getInstance().serverSettings.server = server
      loginState.value = SpaceLoginState.Connected(server, workspace)
    }
  }

  enum class FocusOnLoginPolicy { DontFocus }

  companion object {
    fun getInstance(): SpaceWorkspaceComponent = service()
  }
}
