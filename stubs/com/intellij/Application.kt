// Stand-in for the host IDE's application: the UI thread and the per-user config root.
package com.intellij.openapi.application

import java.awt.EventQueue
import java.nio.file.Paths

fun runInEdt(runnable: () -> Unit) = if (EventQueue.isDispatchThread()) runnable() else EventQueue.invokeLater(runnable)

object PathManager {
  /** The config root (XDG_CONFIG_HOME, else ~/.config) with [selector] appended. */
  fun getDefaultConfigPathFor(selector: String): String =
    Paths.get(System.getenv("XDG_CONFIG_HOME") ?: Paths.get(System.getProperty("user.home"), ".config").toString(), selector).toString()
}
