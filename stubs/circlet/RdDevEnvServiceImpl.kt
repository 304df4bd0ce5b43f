// Stand-in for the client library's proxy of the dev environment API.
package circlet.rd.api.impl

import circlet.platform.client.ApiServer
import circlet.rd.api.spaceport.RdDevEnvService

fun rdDevEnvService(api: ApiServer): RdDevEnvService = api
