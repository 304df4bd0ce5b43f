// Stand-in for the dev-environment server, in-process and found by its URL, and its client.
package circlet.platform.client

import circlet.client.api.TD_MemberProfile
import circlet.rd.api.RdDevConf
import circlet.rd.api.RdDevEnv
import circlet.rd.api.RdHotPoolState
import circlet.rd.api.spaceport.RdDevEnvService
import circlet.workspaces.ApiVersionsVm
import circlet.workspaces.Workspace
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import libraries.coroutines.extra.Lifetime
import runtime.RpcException
import runtime.reactive.mutableProperty

class ApiServer(
  val url: String,
  private val member: TD_MemberProfile,
  val devConfs: List<RdDevConf>,
  private val apiFlags: Set<String>,
) : RdDevEnvService {
  private val devEnvs = mutableListOf<RdDevEnv>()

  init {
    servers[url] = this
  }

  fun signIn() = Workspace(url, KCircletClient(this), mutableProperty(member), ApiVersionsVm(apiFlags), UUID.randomUUID().toString())

  override suspend fun getHotPoolState(lifetime: Lifetime, devConfId: String) = Ref(devConf(devConfId).hotPoolState)

  @Synchronized
  fun createDevEnv(devConfId: String?, branch: String, name: String): RdDevEnv {
    val devConf = devConf(devConfId)
    if (devEnvs.any { it.name == name }) throw RpcException("A dev environment named $name exists already")
    return RdDevEnv(name, devConf.name, branch).also { devEnvs += it }
  }

  private fun devConf(id: String?) = devConfs.find { it.id == id } ?: throw RpcException("No dev configuration $id")

  companion object {
    private val servers = ConcurrentHashMap<String, ApiServer>()

    fun at(url: String) = servers[url] ?: throw RpcException("No server at $url")
  }
}

class KCircletClient(val api: ApiServer)

class Ref<T>(val target: T)

fun <T> Ref<T>?.value(): T? = this?.target

/** Gives [initial] to [onValue] at once, then what [load] answers. */
fun <T> durableInitializedFlux(lifetime: Lifetime, client: KCircletClient, load: suspend () -> T, initial: T, onValue: (T) -> Unit) {
  onValue(initial)
  lifetime.launch { onValue(load()) }
}
