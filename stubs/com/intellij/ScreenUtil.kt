// Stand-in for the host IDE's screen utilities, over AWT.
package com.intellij.ui

import java.awt.GraphicsEnvironment
import java.awt.Rectangle

object ScreenUtil {
  /** The union of all screens' bounds; throws where there is no screen. */
  fun getAllScreensRectangle(): Rectangle =
    GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration.bounds }.reduce(Rectangle::union)
}
