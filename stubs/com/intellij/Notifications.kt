// Stand-in for the host IDE's notifications: shown ones are printed and kept until they expire.
package com.intellij.notification

import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { INFORMATION }

class Notification(private val groupId: String, private val content: String, type: NotificationType) {
  var title = ""
    private set
  val actions = mutableListOf<NotificationAction>()
  private val expiredHandlers = CopyOnWriteArrayList<() -> Unit>()

  fun setTitle(title: String) = apply { this.title = title }

  fun addAction(action: NotificationAction) = apply { actions += action }

  fun whenExpired(handler: () -> Unit) = apply { expiredHandlers += handler }

  /**
   * Prints the notification and records it; the project argument is ignored here, whereas the IDE
   * uses it to choose where the notification appears.
   */
  fun notify(project: Any?) {
    shown += this
    println("Notification [$groupId] $title: $content ${actions.map { it.text }}")
  }

  fun expire() {
    if (shown.remove(this)) expiredHandlers.forEach { it() }
  }

  companion object {
    val shown = CopyOnWriteArrayList<Notification>()
  }
}

class NotificationAction(val text: String, private val action: () -> Unit) {
  fun actionPerformed() = action()

  companion object {
    fun createSimple(text: String, action: () -> Unit) = NotificationAction(text, action)
  }
}

class NotificationGroup(private val id: String) {
  fun createNotification(content: String, type: NotificationType) = Notification(id, content, type)
}

class NotificationGroupManager {
  /** Only a group that a plugin.xml registers is found. */
  fun getNotificationGroup(id: String): NotificationGroup {
    require(ExtensionPointName.registrations("com.intellij.notificationGroup").any { it.getAttributeValue("id") == id }) { "No group $id" }
    return NotificationGroup(id)
  }

  companion object {
    fun getInstance(): NotificationGroupManager = service()
  }
}
