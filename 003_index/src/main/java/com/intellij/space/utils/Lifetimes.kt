/*
 * Makes a new Lifetime that is terminated when the receiving Disposable is disposed.
 */
package com.intellij.space.utils

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import libraries.coroutines.extra.Lifetime

fun Disposable.nestedLifetime(): Lifetime = Lifetime().also { lifetime -> Disposer.register(this) { lifetime.terminate() } }
