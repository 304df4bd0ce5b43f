// Stand-in for the host IDE's marker of code that runs on the UI thread.
package com.intellij.util.concurrency.annotations

annotation class RequiresEdt
