/*
 * Formats user-facing gateway strings from the messages.SpaceportGatewayBundle resource bundle,
 * filling placeholders from params.
 */
package com.intellij.space.gateway.messages

import com.intellij.DynamicBundle

object SpaceportGatewayBundle : DynamicBundle("messages.SpaceportGatewayBundle") {
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
