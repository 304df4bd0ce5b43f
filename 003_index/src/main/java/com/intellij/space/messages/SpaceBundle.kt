/*
 * Formats user-facing strings from the messages.SpaceBundle resource bundle, filling in params.
 */
package com.intellij.space.messages

import com.intellij.DynamicBundle

object SpaceBundle : DynamicBundle("messages.SpaceBundle") {
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
