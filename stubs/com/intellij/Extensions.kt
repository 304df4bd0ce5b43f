// Stand-in for the host IDE's extension points, read from each META-INF/plugin.xml.
package com.intellij.openapi.extensions

import org.jdom2.Element
import org.jdom2.input.SAXBuilder

class ExtensionPointName<T : Any>(private val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = registrations(name).map { Class.forName(it.getAttributeValue("implementation")).getDeclaredConstructor().newInstance() as T }

  companion object {
    /** The elements registered at the extension point [name]. */
    fun registrations(name: String): List<Element> =
      ExtensionPointName::class.java.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
        SAXBuilder().build(url).rootElement.getChildren("extensions").flatMap { extensions ->
          extensions.children.filter { "${extensions.getAttributeValue("defaultExtensionNs")}.${it.name}" == name }
        }
      }
  }
}
