/*
 * Keeps the dev configuration and branch last chosen for a new dev environment in one
 * application-wide service; both start null.
 */
package com.intellij.space.gateway.spaceport

import com.intellij.openapi.components.service

data class SpaceportNewDevEnvStorage(val devConfig: String?, val branch: String?)

class SpaceportSettings {
  var newDevEnvStorage = SpaceportNewDevEnvStorage(null, null)

  companion object {
    fun getInstance(): SpaceportSettings = service()
  }
}
