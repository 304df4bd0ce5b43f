// Stand-in for the host IDE's XML serializer: reads <option> and <map> elements into beans.
package com.intellij.configurationStore

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import org.jdom2.Element

object XmlSerializer {
  fun getJdomSerializer() = JdomSerializer
}

object JdomSerializer {
  fun <T> deserialize(element: Element, clazz: Class<T>): T = clazz.cast(bean(element, clazz))

  /** Each <option name="field"> child sets that field of a new [type]. */
  private fun bean(element: Element, type: Class<*>): Any = type.getDeclaredConstructor().newInstance().also { bean ->
    for (option in element.getChildren("option")) {
      val field = type.getDeclaredField(option.getAttributeValue("name")).apply { isAccessible = true }
      field.set(bean, value(option, field.genericType))
    }
  }

  private fun value(option: Element, type: Type): Any = when (type) {
    Long::class.java -> option.getAttributeValue("value").toLong()
    Int::class.java -> option.getAttributeValue("value").toInt()
    is ParameterizedType -> option.getChild("map").getChildren("entry").associateTo(LinkedHashMap()) {
      it.getAttributeValue("key") to bean(it.getChild("value").children.single(), type.actualTypeArguments[1] as Class<*>)
    }
    else -> bean(option.children.single(), type as Class<*>)
  }
}
