/*
 * Supplies Space credentials to the shared-index downloader as a bearer Authorization header built
 * from the identification token. When no token exists, checkAuthenticated watches the workspace
 * login state and shows one sign-in notification, shared across calls through an atomic reference.
 * The notification's action opens settings if no server is configured, otherwise starts a manual
 * sign-in. A Connected state expires the notification and runs the callback.
 */
package com.intellij.space.index

import com.intellij.indexing.shared.download.SharedIndexDownloadAuthExtension
import com.intellij.indexing.shared.download.SharedIndexSuggestion
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.space.components.SpaceWorkspaceComponent
import com.intellij.space.index.message.SpaceSharedIndexesBundle
import com.intellij.space.messages.SpaceBundle
import com.intellij.space.settings.SpaceLoginState
import com.intellij.space.settings.SpaceSettings
import com.intellij.space.tokens.getIdentificationToken
import com.intellij.space.utils.nestedLifetime
import com.intellij.util.text.nullize

import java.util.concurrent.atomic.AtomicReference

class SpaceSharedIndexDownloadAuthExtension : SharedIndexDownloadAuthExtension {
  /**
   * Holds the notification on screen, or null; its expiry handler clears it so a later check can
   * show a new one.
   */
  private val shownNotification: AtomicReference<Notification?> = AtomicReference(null)

  override val type: String = "Space"

  override val presentableName: String = SpaceBundle.message("product.name")

  override fun tryGenerateToken(feedUrl: String, indicator: ProgressIndicator): Map<String, String>? {
    // Without a token no headers can be offered, so null is returned.
    val token = getToken() ?: return null

    return mapOf("Authorization" to "Bearer $token")
  }

  override fun checkAuthenticated(presentableReason: String, suggestions: List<SharedIndexSuggestion>, indicator: ProgressIndicator,
                                  lifetime: Disposable, onAuthCompleted: () -> Unit) {
    if (getToken() != null) {
      onAuthCompleted()
      return
    }

    // Tied to a lifetime nested in the caller's disposable; each Connected value expires any shown
    // notification and calls the callback.
    SpaceWorkspaceComponent.getInstance().loginState.forEach(lifetime.nestedLifetime()) {
      if (it is SpaceLoginState.Connected) {
        shownNotification.get()?.expire()
        onAuthCompleted()
      }
    }

    // Skips building a second notification; compareAndSet below settles a race between concurrent
    // callers.
    if (shownNotification.get() != null) return

    val notification = buildNotification(presentableReason)
    if (shownNotification.compareAndSet(null, notification)) {
      notification.whenExpired {
        shownNotification.set(null)
      }.notify(/*project=*/null)
    }
  }

  /**
   * Blocks the calling thread until the suspending token lookup returns, while staying
   * cancellable.
   */
  private fun getToken(): String? = runBlockingCancellable {
    getIdentificationToken()
  }

  private fun buildNotification(presentableReason: String): Notification {
    val title = SpaceSharedIndexesBundle.message("notification.auth.title")
    val content = SpaceSharedIndexesBundle.message("notification.auth.content", presentableReason, SpaceBundle.message("product.name"))

    return NotificationGroupManager.getInstance()
      .getNotificationGroup("Space Shared Indexes")
      .createNotification(content, NotificationType.INFORMATION)
      .setTitle(title)
      .addAction(buildNotificationAction())
  }

  private fun buildNotificationAction(): NotificationAction {
    val text = SpaceSharedIndexesBundle.message("notification.auth.action")

    return NotificationAction.createSimple(text) {
      // A blank or whitespace-only server counts as unset, so the settings dialog opens on the EDT
      // instead of a sign-in.
      val server = SpaceSettings.getInstance().serverSettings.server.nullize(nullizeSpaces = true) ?: run {
        runInEdt {
          ShowSettingsUtil.getInstance().showSettingsDialog(null, SpaceBundle.message("product.name"))
        }
        return@createSimple
      }

      val workspaceComponent = SpaceWorkspaceComponent.getInstance()
      // Scoped to the workspace component's lifetime, not the notification's.
      workspaceComponent.signInManually(server, workspaceComponent.lifetime, SpaceWorkspaceComponent.FocusOnLoginPolicy.DontFocus)
    }
  }
}
