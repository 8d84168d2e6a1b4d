// Host platform stand-in.
package com.intellij.codeInsight.inline.completion.split

import com.intellij.codeInsight.inline.completion.InlineCompletionProviderPresentation
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker.ShownEvents.FinishType
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.openapi.project.Project

sealed interface InlineCompletionBackendEvent {
  data class Hide(val sessionId: InlineCompletionSessionId, val finishType: FinishType) : InlineCompletionBackendEvent
}

data class SignedInlineCompletionSuggestion(val sessionId: InlineCompletionSessionId, val text: String)

data class InlineCompletionTooltipAction(val index: Int, val name: String)

fun InlineCompletionProviderPresentation.getActionsOrEmpty(project: Project) = getTooltipActions(project).orEmpty()
