// Stand-in for the client launcher's product list.
package com.jetbrains.gateway.ssh

enum class IntelliJPlatformProduct(val productCode: String, val platformPrefix: String) {
  IDEA("IU", "idea"),
  IDEA_IC("IC", "Idea"),
  GOLAND("GO", "GoLand"),
  WEBSTORM("WS", "WebStorm"),
}
