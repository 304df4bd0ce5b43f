/*
 * Tests the shared-index download auth extension, found through its plugin.xml registration,
 * against the in-process server and the stub notifications. Each test begins signed out, with no
 * known server and no notification still shown.
 */
package com.intellij.space.index

import circlet.client.api.TD_MemberProfile
import circlet.platform.client.ApiServer
import com.intellij.indexing.shared.download.SharedIndexDownloadAuthExtension
import com.intellij.notification.Notification
import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Disposer
import com.intellij.space.components.SpaceWorkspaceComponent
import com.intellij.space.settings.SpaceLoginState
import com.intellij.space.settings.SpaceSettings
import example.signIn
import java.awt.EventQueue
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import runtime.reactive.awaitFirst

class SpaceSharedIndexDownloadAuthExtensionTest {
  /**
   * Exactly one implementation must be registered at the extension point.
   */
  private val extension = SharedIndexDownloadAuthExtension.EP_NAME.extensionList.single()
  private val indicator = object : ProgressIndicator {}
  private val component = SpaceWorkspaceComponent.getInstance()
  private val server = ApiServer("https://index.test", TD_MemberProfile("carol"), emptyList(), emptySet())

  @BeforeEach
  fun signOut() {
    component.loginState.value = SpaceLoginState.Disconnected
    SpaceSettings.getInstance().serverSettings.server = ""
    Notification.shown.forEach { it.expire() }
  }

  private fun check(lifetime: Disposable, onAuthCompleted: () -> Unit) =
    extension.checkAuthenticated("Indexes are ready", emptyList(), indicator, lifetime, onAuthCompleted)

  @Test
  fun `header carries the token only when signed in`() = runBlocking {
    assertNull(extension.tryGenerateToken("feed", indicator))
    val token = signIn(server.url).token
    // Once signed in, the header carries the workspace's token as a bearer credential.
    assertEquals(mapOf("Authorization" to "Bearer $token"), extension.tryGenerateToken("feed", indicator))
  }

  @Test
  fun `waits behind one notification until sign-in, unless disposed`() {
    val download = Disposable {}
    val cancelled = Disposable {}
    var completed = 0
    // Three waits while signed out, two on the same disposable, must share one notification.
    repeat(2) { check(download) { completed++ } }
    check(cancelled) { completed += 10 }
    assertEquals(1, Notification.shown.size)
    // Disposing cancelled drops its callback, so signing in later adds 2, not 12.
    Disposer.dispose(cancelled)
    runBlocking { signIn(server.url) }
    assertEquals(2, completed)
    assertTrue(Notification.shown.isEmpty())
    // Already signed in, the check calls back at once.
    check(download) { completed++ }
    assertEquals(3, completed)
    Disposer.dispose(download)
  }

  @Test
  fun `the action opens the settings page, or signs in to the known server`() {
    check(Disposable {}) {}
    val action = Notification.shown.single().actions.single()
    val stdout = System.out
    // Standard output is captured because the settings page is reported only as a printed line.
    val out = ByteArrayOutputStream().also { System.setOut(PrintStream(it)) }
    EventQueue.invokeAndWait(action::actionPerformed)
    System.setOut(stdout)
    assertEquals("Settings opened at Dev Environments", out.toString().trim())
    // With a known server, the same action signs in to it instead, which must happen within five
    // seconds.
    SpaceSettings.getInstance().serverSettings.server = server.url
    action.actionPerformed()
    runBlocking { withTimeout(5000) { component.loginState.awaitFirst(component.lifetime) { it is SpaceLoginState.Connected } } }
  }
}
