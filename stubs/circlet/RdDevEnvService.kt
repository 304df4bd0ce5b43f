// Stand-in for the dev-environment server's dev environment API.
package circlet.rd.api.spaceport

import circlet.platform.client.Ref
import circlet.rd.api.RdHotPoolState
import libraries.coroutines.extra.Lifetime

interface RdDevEnvService {
  suspend fun getHotPoolState(lifetime: Lifetime, devConfId: String): Ref<RdHotPoolState>

  object Flags {
    const val CreateDevEnvForm = "CreateDevEnvForm"
  }
}
