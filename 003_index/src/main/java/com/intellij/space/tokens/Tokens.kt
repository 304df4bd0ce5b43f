/*
 * Gives the signed-in workspace's token, or null whenever the login state is not Connected.
 */
package com.intellij.space.tokens

import com.intellij.space.components.SpaceWorkspaceComponent
import com.intellij.space.settings.SpaceLoginState

suspend fun getIdentificationToken(): String? =
  (SpaceWorkspaceComponent.getInstance().loginState.value as? SpaceLoginState.Connected)?.workspace?.token
