// Stand-in for the sign-in service of the shared-index CDN: sign-in is not rebuilt, so no authentication starts
// and the caller goes on at once.
package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexSuggestion
import com.intellij.openapi.application.Application
import com.intellij.openapi.progress.ProgressIndicator

fun initiateAuthIfNeeded(requests: List<Pair<ProjectSharedIndexSuggestion, SharedIndexLookupRequest>>,
                         indicator: ProgressIndicator,
                         app: Application,
                         onFinished: () -> Unit) {
  onFinished()
}
