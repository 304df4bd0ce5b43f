/*
 * Backs a new-dev-environment form by wrapping a CreateDevConfBasedDevEnvVm that starts from the
 * dev configuration and branch saved in SpaceportSettings and saves each new choice back there.
 * isLoaded turns true at once when nothing was saved, and otherwise once the saved configuration
 * is selected or two seconds pass. Each change of the selected configuration refreshes
 * hotPoolState. createDevEnv raises devEnvCreationInProgress for the length of the create call,
 * and that flag or an empty selection disables creation.
 */
package com.intellij.space.gateway.spaceport.devEnv.createDevEnv

import circlet.client.api.TD_MemberProfile
import circlet.platform.client.durableInitializedFlux
import circlet.platform.client.value
import circlet.rd.api.RdHotPoolState
import circlet.rd.api.impl.rdDevEnvService
import circlet.rd.api.spaceport.RdDevEnvService
import circlet.rd.spaceport.devconf.DevConfSelectorVmImpl
import circlet.rd.spaceport.devenv.CreateDevConfBasedDevEnvVm
import circlet.rd.spaceport.devenv.NewDevEnvDialogPersistedState
import circlet.rd.warmup.WarmupSelectorVm
import circlet.workspaces.Workspace

import com.intellij.openapi.ui.Messages
import com.intellij.space.gateway.launchOnUi
import com.intellij.space.gateway.messages.SpaceportGatewayBundle
import com.intellij.space.gateway.spaceport.SpaceportNewDevEnvStorage
import com.intellij.space.gateway.spaceport.SpaceportSettings
import com.intellij.util.concurrency.annotations.RequiresEdt

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.withTimeoutOrNull

import libraries.coroutines.extra.Lifetime
import libraries.coroutines.extra.Lifetimed
import libraries.coroutines.extra.nested

import runtime.RpcException
import runtime.reactive.MutableProperty
import runtime.reactive.Property
import runtime.reactive.SequentialLifetimes
import runtime.reactive.VMCtx
import runtime.reactive.derived
import runtime.reactive.load
import runtime.reactive.mutableProperty

class SpaceportCreateDevEnvVmImpl @RequiresEdt constructor(
  override val lifetime: Lifetime,
  private val space: Workspace,
) : SpaceportCreateDevEnvVm, Lifetimed {
  override val contentName: String = SpaceportGatewayBundle.message("dialog.title.new.dev.env")

  private val _devEnvCreationInProgress = mutableProperty(false)
  override val devEnvCreationInProgress: Property<Boolean> = _devEnvCreationInProgress

  private val _isLoaded = mutableProperty(false)
  /**
   * Kotlin runs property initializers in declaration order, so vm must stay above every member
   * below that reads it during construction, or those reads would see null.
   */
  private val vm = createDevConfBasedDevEnvVm()

  /**
   * Recomputes whenever either input changes: creation stays disabled while a create call runs or
   * while no dev configuration is selected.
   */
  override val devEnvCreationDisabled: Property<Boolean> = derived {
    getLive(devEnvCreationInProgress) || getLive(vm.devConfVm.selected) == null
  }

  override val branch = SpaceportCreateDevEnvBranchVm(vm.branchPlaceholder, vm.branch)

  override val hotPoolState = mutableProperty<RdHotPoolState?>(null)

  /**
   * Placed after hotPoolState and vm, because trackHotPoolState reads vm and writes hotPoolState
   * straight away.
   */
  init {
    trackHotPoolState()
  }

  override val serverUrl: String get() = space.server

  override val user: TD_MemberProfile get() = space.me.value

  override val isLoaded: Property<Boolean> get() = _isLoaded

  private fun createDevConfBasedDevEnvVm(): CreateDevConfBasedDevEnvVm {
    val settings = SpaceportSettings.getInstance()

    // A saved state exists only when a dev configuration was stored; the stored branch is passed
    // along as it is.
    val lastPersistedState = settings.newDevEnvStorage.devConfig?.let {
      NewDevEnvDialogPersistedState(it, settings.newDevEnvStorage.branch)
    }

    val vm = CreateDevConfBasedDevEnvVm(object : VMCtx, Lifetimed by lifetime {
      override fun handleFailure(error: Throwable) {
        LOG.info("Cannot create Dev Environment", error)
        Messages.showErrorDialog(error.message, SpaceportGatewayBundle.message("create.env.dialog.title.cannot.create.dev.environment"))
      }

      override fun showLoader(lifetime: Lifetime) = Unit
    },
                                        null,
                                        spaceportCreateDevEnvMessages,
                                        space.client,
                                        lastPersistedState) {
      // Runs with each new persisted state and saves it to settings, so the next form starts from
      // it.
      settings.newDevEnvStorage = SpaceportNewDevEnvStorage(it.devConfig, it.branch)
    }

    showLoadingUntilInitialDevConfSelected(lastPersistedState, vm)

    return vm
  }

  private fun showLoadingUntilInitialDevConfSelected(lastPersistedState: NewDevEnvDialogPersistedState?,
                                                     vm: CreateDevConfBasedDevEnvVm) {
    // With nothing saved there is no initial selection to wait for.
    if (lastPersistedState == null) {
      _isLoaded.value = true
    }
    else {
      launchOnUi {
        // Wait at most two seconds for the persisted dev configuration to be selected
        withTimeoutOrNull(2.toDuration(DurationUnit.SECONDS)) {
          waitForInitialDevConfSelected(vm, this@SpaceportCreateDevEnvVmImpl)
        }
        // Runs whether the wait finished or the timeout returned null, so loading ends after at
        // most about two seconds.
        _isLoaded.value = true
      }
    }
  }

  override val warmup: WarmupSelectorVm get() = vm.warmupVm

  override val envName: MutableProperty<String> get() = vm.envName

  override val devConfigurationSelector: DevConfSelectorVmImpl get() = vm.devConfVm

  private fun trackHotPoolState() {
    val devConfLifetime = SequentialLifetimes(lifetime)

    // Each selection calls next(), which ends the previous selection's lifetime, so an older
    // subscription cannot overwrite hotPoolState for the current configuration.
    load(devConfigurationSelector.selected) { devConf ->
      val lt = devConfLifetime.next()
      // With no selection or no id, the hot pool state is cleared and no request is made.
      if (devConf?.id == null) hotPoolState.value = null
      else durableInitializedFlux(lt, space.client, {
        space.apiVersionsVm.withApiFlag(RdDevEnvService.Flags.CreateDevEnvForm) {
          rdDevEnvService(space.client.api).getHotPoolState(lt.nested(), devConf.id)
        }
      }, null) {
        hotPoolState.value = it.value()
      }
    }
  }

  /**
   * Only an RpcException becomes an Error result, and any other exception propagates; finally
   * clears the in-progress flag in every case, so creation is enabled again.
   */
  override suspend fun createDevEnv(): CreateWorkspaceResult {
    return try {
      _devEnvCreationInProgress.value = true
      CreateWorkspaceResult.Created(vm.create())
    }
    catch (e: RpcException) {
      CreateWorkspaceResult.Error(e)
    }
    finally {
      _devEnvCreationInProgress.value = false
    }
  }
}
