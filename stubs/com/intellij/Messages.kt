// Stand-in for the host IDE's dialogs: an error dialog is printed.
package com.intellij.openapi.ui

object Messages {
  fun showErrorDialog(message: String?, title: String) = println("$title: $message")
}
