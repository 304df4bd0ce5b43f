// Stand-in for the host IDE's disposer and XML loading (through jdom2).
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.jdom2.Element
import org.jdom2.input.SAXBuilder

object Disposer {
  private val children = ConcurrentHashMap<Disposable, MutableList<Disposable>>()

  fun register(parent: Disposable, child: Disposable) {
    children.getOrPut(parent) { mutableListOf() } += child
  }

  /**
   * Disposing a child alone keeps it listed, unlike IntelliJ's Disposer.
   */
  fun dispose(disposable: Disposable) {
    children.remove(disposable)?.forEach(::dispose)
    disposable.dispose()
  }
}

object JDOMUtil {
  fun load(file: Path): Element = SAXBuilder().build(file.toFile()).rootElement
}
