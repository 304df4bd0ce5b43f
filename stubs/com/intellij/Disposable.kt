// Stand-in for the host IDE's disposable objects.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
