/*
 * Starts a frontend-side suggestion request through the given BackendInlineCompletionHandler and
 * returns its flow of signed suggestions. The caller gets null when shouldSkip is true, when the
 * request's editor has no synchronizer, or when the synchronizer's version differs from
 * expectedEditorVersion.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.SignedInlineCompletionSuggestion
import com.jetbrains.rdserver.editors.BackendEditorHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

internal class BackendInlineCompletionRemoteApiImplGetBackendSuggestionSignedSuggestionChannel(
  private val request: InlineCompletionRequest,
  private val expectedEditorVersion: Int,
  private val handler: BackendInlineCompletionHandler,
  private val sessionId: InlineCompletionSessionId,
) {
  /**
   * A null result means no request was started; a non-null flow comes straight from
   * invokeFrontendRequest with this sessionId.
   */
  suspend operator fun invoke(scope: CoroutineScope): Flow<SignedInlineCompletionSuggestion>? {
    if (BackendInlineCompletionHandler.shouldSkip()) return null
    // Suggestions are only requested when the editor version matches the expected one.
    return BackendEditorHost.getSynchronizer(request.editor)
      ?.takeIf { it.isVersionEqualTo(expectedEditorVersion) }
      ?.let { handler.invokeFrontendRequest(sessionId, request) }
  }
}
