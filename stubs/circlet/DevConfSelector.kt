// Stand-in for the client library's dev configuration selector model.
package circlet.rd.spaceport.devconf

import circlet.rd.api.RdDevConf
import runtime.reactive.mutableProperty

class DevConfSelectorVmImpl {
  val devConfs = mutableProperty(emptyList<RdDevConf>())
  val selected = mutableProperty<RdDevConf?>(null)
}
