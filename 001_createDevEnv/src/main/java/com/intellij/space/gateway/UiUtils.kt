/*
 * Starts a coroutine through a Lifetimed object's lifetime, dispatched on the Swing event thread.
 */
package com.intellij.space.gateway

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import libraries.coroutines.extra.Lifetimed

fun Lifetimed.launchOnUi(block: suspend CoroutineScope.() -> Unit) = lifetime.launch(Dispatchers.Swing, block = block)
