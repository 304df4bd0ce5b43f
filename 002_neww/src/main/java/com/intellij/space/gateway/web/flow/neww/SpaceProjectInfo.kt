/*
 * Collects what was read about a project and its client config: the name and open timestamp are
 * required, while window bounds, look and feel and the flag and option maps default to null, false
 * or empty.
 */
package com.intellij.space.gateway.web.flow.neww

import java.awt.Rectangle
import java.nio.file.Path
import javax.swing.UIManager.LookAndFeelInfo

data class SpaceProjectInfo(
  val projectName: String,
  val startTimestamp: Long,
  val frameBounds: Rectangle? = null,
  val laf: LookAndFeelInfo? = null,
  val ideaPropertiesGenerated: Boolean = false,
  val ideaOptions: Path? = null,
  val eapFlags: Map<String, String> = emptyMap(),
  val eapFlagsFile: Path? = null,
  val ideaFlags: Map<String, String> = emptyMap(),
  val backendPlatformFlags: Map<String, String> = emptyMap(),
  val ideaOptionsUpdated: Map<String, String> = emptyMap(),
)
