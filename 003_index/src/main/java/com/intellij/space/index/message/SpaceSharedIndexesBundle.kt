/*
 * Formats the shared-index plugin's user-facing strings from the messages.SpaceSharedIndexesBundle
 * resource bundle.
 */
package com.intellij.space.index.message

import com.intellij.DynamicBundle

object SpaceSharedIndexesBundle : DynamicBundle("messages.SpaceSharedIndexesBundle") {
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
