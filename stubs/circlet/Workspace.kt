// Stand-in for the client library's signed-in workspace.
package circlet.workspaces

import circlet.client.api.TD_MemberProfile
import circlet.platform.client.KCircletClient
import runtime.reactive.Property

class Workspace(
  val server: String,
  val client: KCircletClient,
  val me: Property<TD_MemberProfile>,
  val apiVersionsVm: ApiVersionsVm,
  val token: String,
)

class ApiVersionsVm(private val apiFlags: Set<String>) {
  /** Runs [call] only where the server supports [flag], else gives null. */
  suspend fun <T> withApiFlag(flag: String, call: suspend () -> T): T? = if (flag in apiFlags) call() else null
}
