// The start: does the host's part, calling the project's classes and printing what they give.
package example

import circlet.client.api.TD_MemberProfile
import circlet.platform.client.ApiServer
import circlet.rd.api.RdDevConf
import circlet.rd.api.RdHotPoolState
import circlet.rd.api.spaceport.RdDevEnvService
import circlet.workspaces.Workspace
import com.intellij.indexing.shared.download.SharedIndexDownloadAuthExtension
import com.intellij.ide.ui.LafManager
import com.intellij.notification.Notification
import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Disposer
import com.intellij.space.components.SpaceWorkspaceComponent
import com.intellij.space.gateway.spaceport.devEnv.createDevEnv.SpaceportCreateDevEnvVmImpl
import com.intellij.space.gateway.web.flow.neww.SpaceRdPreferencesHelper
import com.intellij.space.settings.SpaceLoginState.Connected
import java.awt.EventQueue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import libraries.coroutines.extra.Lifetime
import libraries.coroutines.extra.nested
import runtime.reactive.awaitFirst

/**
 * Picks a command by the first argument; an unknown one does nothing. Argument layouts:
 * new-dev-env URL user configs pick branch name; save-prefs selector laf eapFlags ideaFlags;
 * project-info selector project and an optional product; index-auth URL user.
 */
fun main(args: Array<String>) {
  when (args[0]) {
    "new-dev-env" -> newDevEnv(args)
    "save-prefs" -> SpaceRdPreferencesHelper.savePreferences(args[1], pairs(args[3]), pairs(args[4]),
      LafManager.getInstance().installedLookAndFeels.find { it.name == args[2] }).also { println("Saved") }
    "project-info" -> println(SpaceRdPreferencesHelper.getProjectInfo(args[1], args[2], args.getOrNull(3), false))
    "index-auth" -> indexAuth(args[1], args[2])
  }
}

/**
 * Parses k=v pairs: "a=1,b,c=x=y" keeps a to 1 and c to x=y and drops b, and a repeated key keeps
 * its last value.
 */
private fun pairs(text: String) = text.split(",").filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }

/**
 * Needs an ApiServer already constructed for the URL; otherwise the sign-in coroutine fails and no
 * Connected state arrives.
 */
suspend fun signIn(server: String): Workspace {
  val component = SpaceWorkspaceComponent.getInstance()
  component.signInManually(server, component.lifetime, SpaceWorkspaceComponent.FocusOnLoginPolicy.DontFocus)
  return (component.loginState.awaitFirst(component.lifetime) { it is Connected } as Connected).workspace
}

private fun newDevEnv(args: Array<String>) = runBlocking(Dispatchers.Swing) {
  // Constructing the server registers it under its URL. Each config is name:branch:ready and gets
  // an id by position, so "Java:main:2,Web:dev:0" yields devconf-0 and devconf-1.
  ApiServer(args[1], TD_MemberProfile(args[2]), args[3].split(",").mapIndexed { i, it ->
    val (name, defaultBranch, ready) = it.split(":")
    RdDevConf("devconf-$i", name, defaultBranch, RdHotPoolState(ready.toInt()))
  }, setOf(RdDevEnvService.Flags.CreateDevEnvForm))
  val lifetime = Lifetime()
  val workspace = signIn(args[1])
  openDialog(lifetime, workspace).run {
    // Picks the config named by args[4] once the list has arrived; no match throws
    // NoSuchElementException.
    devConfigurationSelector.run { selected.value = devConfs.awaitFirst(lifetime) { it.isNotEmpty() }.first { it.name == args[4] } }
    branch.branch.value = args[5]
    envName.value = args[6]
    println("Hot pool: ${hotPoolState.awaitFirst(lifetime) { it != null }}")
    println("Result: ${createDevEnv()}")
  }
  // A second dialog prints the configuration and branch restored from what the first one stored.
  openDialog(lifetime, workspace)
  lifetime.terminate()
}

/**
 * Each dialog gets its own nested lifetime and is printed only once it is loaded.
 */
private suspend fun openDialog(lifetime: Lifetime, workspace: Workspace) = SpaceportCreateDevEnvVmImpl(lifetime.nested(), workspace).apply {
  isLoaded.awaitFirst(lifetime) { it }
  println("$contentName on $serverUrl for ${user.username}: ${devConfigurationSelector.selected.value?.name}, branch ${branch.branch.value}")
}

/**
 * Registers the server and shows that no header is given before sign-in, then starts an
 * authentication wait and presses the notification's action, which opens settings since no server
 * is known yet; signing in afterwards completes the wait.
 */
private fun indexAuth(server: String, user: String) {
  ApiServer(server, TD_MemberProfile(user), emptyList(), emptySet())
  val extension = SharedIndexDownloadAuthExtension.EP_NAME.extensionList.single()
  val indicator = object : ProgressIndicator {}
  println("Header: ${extension.tryGenerateToken(server, indicator)}")
  val download = Disposable {}
  val done = CompletableDeferred<Unit>()
  extension.checkAuthenticated("Shared indexes are ready", emptyList(), indicator, download) {
    println("Download may go on with ${extension.tryGenerateToken(server, indicator)}")
    done.complete(Unit)
  }
  // Exactly one notification must be shown at this point.
  EventQueue.invokeAndWait { Notification.shown.single().actions.single().actionPerformed() }
  runBlocking { signIn(server); done.await() }
  Disposer.dispose(download)
}
