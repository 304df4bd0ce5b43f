// Stand-in for the client library's "new dev environment" model, over the in-process server.
package circlet.rd.spaceport.devenv

import circlet.platform.client.KCircletClient
import circlet.rd.api.RdDevEnv
import circlet.rd.spaceport.devconf.DevConfSelectorVmImpl
import circlet.rd.warmup.WarmupSelectorVm
import kotlinx.coroutines.launch
import libraries.coroutines.extra.Lifetimed
import runtime.RpcException
import runtime.reactive.VMCtx
import runtime.reactive.derived
import runtime.reactive.load
import runtime.reactive.mutableProperty

class NewDevEnvDialogPersistedState(val devConfig: String, val branch: String?)

class CreateDevEnvMessages(val devConfNotSelected: String)

class CreateDevConfBasedDevEnvVm(
  private val ctx: VMCtx,
  repository: String?,
  private val messages: CreateDevEnvMessages,
  private val client: KCircletClient,
  persistedState: NewDevEnvDialogPersistedState?,
  private val onStateChanged: (NewDevEnvDialogPersistedState) -> Unit,
) : Lifetimed by ctx {
  val devConfVm = DevConfSelectorVmImpl()
  val branch = mutableProperty<String?>(null)
  val branchPlaceholder = derived { getLive(devConfVm.selected)?.defaultBranch }
  val warmupVm = WarmupSelectorVm()
  val envName = mutableProperty("")

  init {
    load(devConfVm.selected) { saveState() }
    load(branch) { saveState() }
    lifetime.launch {
      try {
        devConfVm.devConfs.value = client.api.devConfs
        val state = persistedState ?: return@launch
        devConfVm.selected.value = devConfVm.devConfs.value.find { it.id == state.devConfig } ?: return@launch
        branch.value = state.branch
      }
      catch (e: Exception) {
        ctx.handleFailure(e)
      }
    }
  }

  private fun saveState() {
    devConfVm.selected.value?.id?.let { onStateChanged(NewDevEnvDialogPersistedState(it, branch.value)) }
  }

  suspend fun create(): RdDevEnv {
    val devConf = devConfVm.selected.value ?: throw RpcException(messages.devConfNotSelected)
    return client.api.createDevEnv(devConf.id, branch.value ?: devConf.defaultBranch, envName.value)
  }
}
