// Stand-in for the host IDE's look and feel manager's implementation and themes.
package com.intellij.ide.ui.laf

import com.intellij.ide.ui.LafManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import javax.swing.UIManager.LookAndFeelInfo
import javax.swing.plaf.metal.MetalLookAndFeel
import org.jdom2.Element

/**
 * Empty here; IntelliJ's class loads, saves and applies themes.
 */
@State(name = "LafManager", storages = [Storage("laf.xml")])
class LafManagerImpl : LafManager(), PersistentStateComponent<Element>

class UITheme(val id: String)

class UIThemeBasedLookAndFeelInfo(val theme: UITheme) : LookAndFeelInfo(theme.id, MetalLookAndFeel::class.java.name)
