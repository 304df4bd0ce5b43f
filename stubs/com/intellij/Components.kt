// Stand-in for the host IDE's application services and stored state.
package com.intellij.openapi.components

import java.util.concurrent.ConcurrentHashMap

val services = ConcurrentHashMap<Class<*>, Any>()

inline fun <reified T : Any> service(): T = services.computeIfAbsent(T::class.java) { it.getDeclaredConstructor().newInstance() } as T

interface PersistentStateComponent<T>

annotation class State(val name: String, val storages: Array<Storage>)

annotation class Storage(val value: String)
