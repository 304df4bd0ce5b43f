// Stand-in for the dev-environment server's records.
package circlet.rd.api

/** How many environments of a dev configuration stand ready in its hot pool. */
data class RdHotPoolState(val ready: Int)

data class RdDevConf(val id: String?, val name: String, val defaultBranch: String, val hotPoolState: RdHotPoolState)

data class RdDevEnv(val name: String, val devConf: String, val branch: String)
