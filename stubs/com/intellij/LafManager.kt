// Stand-in for the host IDE's look and feel manager.
package com.intellij.ide.ui

import com.intellij.ide.ui.laf.LafManagerImpl
import com.intellij.ide.ui.laf.UITheme
import com.intellij.ide.ui.laf.UIThemeBasedLookAndFeelInfo
import com.intellij.openapi.components.service
import javax.swing.UIManager.LookAndFeelInfo

abstract class LafManager {
  val installedLookAndFeels: List<LookAndFeelInfo> =
    listOf("Light", "Dark", "HighContrast").map { UIThemeBasedLookAndFeelInfo(UITheme(it)) }

  /**
   * Always the first entry here; IntelliJ reports the theme actually in use.
   */
  val currentLookAndFeel: LookAndFeelInfo = installedLookAndFeels.first()

  fun findLaf(reference: LafReference) =
    installedLookAndFeels.find { (it as? UIThemeBasedLookAndFeelInfo)?.theme?.id == reference.themeId }

  class LafReference(val name: String, val className: String, val themeId: String?)

  companion object {
    fun getInstance(): LafManager = service<LafManagerImpl>()
  }
}
