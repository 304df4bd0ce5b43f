// Stand-in for the host IDE's extension point of shared-index download authorization.
package com.intellij.indexing.shared.download

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicator

interface SharedIndexDownloadAuthExtension {
  val type: String
  val presentableName: String

  fun tryGenerateToken(feedUrl: String, indicator: ProgressIndicator): Map<String, String>?

  fun checkAuthenticated(presentableReason: String, suggestions: List<SharedIndexSuggestion>, indicator: ProgressIndicator,
                         lifetime: Disposable, onAuthCompleted: () -> Unit)

  companion object {
    val EP_NAME = ExtensionPointName<SharedIndexDownloadAuthExtension>("com.intellij.sharedIndexDownloadAuth")
  }
}

class SharedIndexSuggestion
