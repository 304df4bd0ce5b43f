/*
 * Describes the create-dev-env dialog model: read-only reactive state for the UI (loading,
 * progress, whether creation is allowed, hot pool), editable fields for the environment name and
 * branch, and a suspending createDevEnv that reports its outcome as a CreateWorkspaceResult.
 */
package com.intellij.space.gateway.spaceport.devEnv.createDevEnv

import circlet.client.api.TD_MemberProfile
import circlet.rd.api.RdDevEnv
import circlet.rd.api.RdHotPoolState
import circlet.rd.spaceport.devconf.DevConfSelectorVmImpl
import circlet.rd.warmup.WarmupSelectorVm
import libraries.coroutines.extra.Lifetimed
import runtime.RpcException
import runtime.reactive.MutableProperty
import runtime.reactive.Property

interface SpaceportCreateDevEnvVm : Lifetimed {
  val contentName: String
  val devEnvCreationInProgress: Property<Boolean>
  val devEnvCreationDisabled: Property<Boolean>
  val branch: SpaceportCreateDevEnvBranchVm
  val hotPoolState: Property<RdHotPoolState?>
  val serverUrl: String
  val user: TD_MemberProfile
  val isLoaded: Property<Boolean>
  val warmup: WarmupSelectorVm
  val envName: MutableProperty<String>
  val devConfigurationSelector: DevConfSelectorVmImpl

  suspend fun createDevEnv(): CreateWorkspaceResult
}

/**
 * The branch field: the typed value, null while none is typed, beside a read-only placeholder.
 */
class SpaceportCreateDevEnvBranchVm(val placeholder: Property<String?>, val branch: MutableProperty<String?>)

/**
 * Callers branch on Created or Error instead of catching; Error keeps the server's RpcException.
 */
sealed class CreateWorkspaceResult {
  data class Created(val devEnv: RdDevEnv) : CreateWorkspaceResult()
  data class Error(val error: RpcException) : CreateWorkspaceResult()
}
