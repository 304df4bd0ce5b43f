// Stand-in for the host IDE's settings dialog: opening a page is printed.
package com.intellij.openapi.options

import com.intellij.openapi.components.service

class ShowSettingsUtil {
  fun showSettingsDialog(project: Any?, nameToSelect: String) = println("Settings opened at $nameToSelect")

  companion object {
    fun getInstance(): ShowSettingsUtil = service()
  }
}
