/*
 * Hard-hides a backend inline completion session when the frontend asks, passing along the given
 * finish type. The editor, the alive session with sessionId and the handler are each looked up
 * through the logging helpers of the outer BackendInlineCompletionRemoteApiImpl, and any failed
 * lookup ends the call without hiding anything.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.openapi.editor.impl.EditorId
import kotlinx.coroutines.CoroutineScope

internal class BackendInlineCompletionRemoteApiImplHideFromFrontend(
  private val outer: BackendInlineCompletionRemoteApiImpl,
  private val editorId: EditorId,
  private val sessionId: InlineCompletionSessionId,
  private val finishType: InlineCompletionUsageTracker.ShownEvents.FinishType,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    if (!BackendInlineCompletionHandler.shouldProceed()) return
    val editor = outer.findEditorOrNullLogging(editorId) ?: return
    // with(outer) brings the outer API's logging extension into scope, so a session that is gone
    // or has a different id stops the call here.
    val session = with(outer) { InlineCompletionSession.getAliveSessionWithIdOrNullLogging(editor, sessionId) } ?: return
    with(outer) { BackendInlineCompletionHandler.getOrNullLogging(editor) }?.hardHide(session.context, finishType)
  }
}
