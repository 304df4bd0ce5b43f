/*
 * Drives the dialog model against the in-process stub server: opening, restoring stored choices,
 * hot pool state and creation. Each test runs on the Swing dispatcher under a five-second limit
 * and builds its dialogs on lifetimes nested in one shared lifetime. After each test that lifetime
 * is ended and the stored choices are reset, so nothing leaks into the next test.
 */
package com.intellij.space.gateway.spaceport.devEnv.createDevEnv

import circlet.client.api.TD_MemberProfile
import circlet.platform.client.ApiServer
import circlet.rd.api.RdDevConf
import circlet.rd.api.RdDevEnv
import circlet.rd.api.RdHotPoolState
import circlet.rd.api.spaceport.RdDevEnvService
import com.intellij.space.gateway.spaceport.SpaceportNewDevEnvStorage
import com.intellij.space.gateway.spaceport.SpaceportSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withTimeout
import libraries.coroutines.extra.Lifetime
import libraries.coroutines.extra.nested
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import runtime.reactive.awaitFirst

class SpaceportCreateDevEnvVmTest {
  private val lifetime = Lifetime()
  private val settings = SpaceportSettings.getInstance()
  /**
   * Config a has default branch main and 3 ready environments, b has dev and none; constructing
   * the server registers it under its URL.
   */
  private val server = ApiServer("https://devenv.test", TD_MemberProfile("bob"), listOf(
    RdDevConf("a", "A", "main", RdHotPoolState(3)), RdDevConf("b", "B", "dev", RdHotPoolState(0))), setOf(RdDevEnvService.Flags.CreateDevEnvForm))

  @AfterEach
  fun end() {
    lifetime.terminate()
    settings.newDevEnvStorage = SpaceportNewDevEnvStorage(null, null)
  }

  private fun onUi(body: suspend CoroutineScope.() -> Unit) = runBlocking(Dispatchers.Swing) { withTimeout(5000, body) }

  /**
   * Waits until the model reports loaded, so any restored selection is already in place.
   */
  private suspend fun dialog() = SpaceportCreateDevEnvVmImpl(lifetime.nested(), server.signIn()).apply { isLoaded.awaitFirst(lifetime) { it } }

  /**
   * Waits for the configuration list to arrive, then selects the entry at index.
   */
  private suspend fun SpaceportCreateDevEnvVm.choose(index: Int) =
    devConfigurationSelector.run { selected.value = devConfs.awaitFirst(lifetime) { it.isNotEmpty() }[index] }

  @Test
  fun `opens from nothing stored, and from a stored configuration that is gone`() = onUi {
    val vm = SpaceportCreateDevEnvVmImpl(lifetime.nested(), server.signIn())
    assertTrue(vm.isLoaded.value)
    assertTrue(vm.devEnvCreationDisabled.value)
    assertEquals(listOf("New Dev Environment", "https://devenv.test", "bob"), listOf(vm.contentName, vm.serverUrl, vm.user.username))
    // The stored id matches no configuration; the next dialog must still load with nothing
    // selected, within 1.5 to 3.5 seconds.
    settings.newDevEnvStorage = SpaceportNewDevEnvStorage("gone", "main")
    val start = System.currentTimeMillis()
    assertNull(dialog().devConfigurationSelector.selected.value)
    assertTrue(System.currentTimeMillis() - start in 1500..3500)
  }

  @Test
  fun `the next dialog starts from the chosen configuration and branch`() = onUi {
    dialog().apply { choose(1); branch.branch.value = "topic" }
    // The choices reach the settings at once, without the dialog being closed.
    assertEquals(SpaceportNewDevEnvStorage("b", "topic"), settings.newDevEnvStorage)
    val next = dialog()
    assertEquals("b", next.devConfigurationSelector.selected.value?.id)
    assertEquals("topic", next.branch.branch.value)
    assertFalse(next.devEnvCreationDisabled.value)
  }

  @Test
  fun `hot pool state follows the chosen configuration`() = onUi {
    val vm = dialog().apply { choose(0) }
    // Config a's pool state arrives asynchronously, while clearing the selection must set it to
    // null at once.
    assertEquals(RdHotPoolState(3), vm.hotPoolState.awaitFirst(lifetime) { it != null })
    vm.devConfigurationSelector.selected.value = null
    assertNull(vm.hotPoolState.value)
  }

  @Test
  fun `creates an environment, and a refusal is an error`() = onUi {
    val vm = dialog().apply { choose(1); envName.value = "env" }
    val progress = mutableListOf<Boolean>()
    vm.devEnvCreationInProgress.forEach(lifetime) { progress += it }
    assertEquals(CreateWorkspaceResult.Created(RdDevEnv("env", "B", "dev")), vm.createDevEnv())
    // The current value false, then true while the call runs, then false again.
    assertEquals(listOf(false, true, false), progress)
    // The same name again is refused by the server's duplicate-name check.
    val refusal = vm.createDevEnv() as CreateWorkspaceResult.Error
    assertEquals("A dev environment named env exists already", refusal.error.message)
    assertFalse(vm.devEnvCreationInProgress.value)
  }
}
