// Stand-in for the dev-environment server's member record.
package circlet.client.api

data class TD_MemberProfile(val username: String)
