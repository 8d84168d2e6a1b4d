/*
 * Entry points the frontend calls with an editor id. Each public call opens its own coroutineScope
 * and hands the work to a helper object that is built from the call's arguments and invoked with
 * that scope. getBackendSuggestion resolves the editor and then its handler first, and answers
 * with an empty RpcFlow when either is missing or the helper yields null. The internal lookups log
 * a warning and return null on a miss. constructDataContextForAction exposes a session's editor
 * and project to tooltip actions.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.InlineCompletionBackendEvent
import com.intellij.codeInsight.inline.completion.split.InlineCompletionTooltipAction
import com.intellij.codeInsight.inline.completion.split.SignedInlineCompletionSuggestion
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.findEditorOrNull
import fleet.rpc.core.RpcFlow
import fleet.rpc.core.toRpc
import kotlinx.coroutines.coroutineScope

class BackendInlineCompletionRemoteApiImpl {
  suspend fun getBackendEvents(editorId: EditorId): RpcFlow<InlineCompletionBackendEvent> = coroutineScope {
    BackendInlineCompletionRemoteApiImplGetBackendEvents(editorId)(this)
  }

  suspend fun getBackendSuggestion(editorId: EditorId, sessionId: InlineCompletionSessionId, expectedEditorVersion: Int)
    : RpcFlow<SignedInlineCompletionSuggestion> = coroutineScope {
    // A failed lookup ends the call with an empty flow rather than an error. The logged warning is
    // the only trace.
    val editor = findEditorOrNullLogging(editorId) ?: return@coroutineScope RpcFlow.empty()
    val handler = BackendInlineCompletionHandler.getOrNullLogging(editor) ?: return@coroutineScope RpcFlow.empty()
    val request = InlineCompletionRequest(editor)
    // A null from the helper also becomes an empty flow. Otherwise the helper's result is
    // converted with toRpc.
    BackendInlineCompletionRemoteApiImplGetBackendSuggestionSignedSuggestionChannel(request, expectedEditorVersion, handler, sessionId)(this)?.toRpc()
    ?: RpcFlow.empty()
  }

  suspend fun hideFromFrontend(editorId: EditorId, sessionId: InlineCompletionSessionId, finishType: InlineCompletionUsageTracker.ShownEvents.FinishType) =
    coroutineScope { BackendInlineCompletionRemoteApiImplHideFromFrontend(this@BackendInlineCompletionRemoteApiImpl, editorId, sessionId, finishType)(this) }

  suspend fun invokeTooltipAction(editorId: EditorId, sessionId: InlineCompletionSessionId, action: InlineCompletionTooltipAction) =
    coroutineScope { BackendInlineCompletionRemoteApiImplInvokeTooltipAction(this@BackendInlineCompletionRemoteApiImpl, editorId, sessionId, action)(this) }

  internal fun findEditorOrNullLogging(editorId: EditorId): Editor? =
    editorId.findEditorOrNull() ?: null.also { LOG.warning("No editor $editorId") }

  internal fun InlineCompletionSession.Companion.getAliveSessionWithIdOrNullLogging(editor: Editor, sessionId: InlineCompletionSessionId) =
    getOrNull(editor)?.takeIf { it.id == sessionId } ?: null.also { LOG.warning("No alive session $sessionId") }

  internal fun BackendInlineCompletionHandler.Companion.getOrNullLogging(editor: Editor) =
    getOrNull(editor) ?: null.also { LOG.warning("No handler for ${editor.editorId}") }

  /**
   * Only the keys "editor" and "project" are answered. The project comes from the request's file,
   * and every other key gives null.
   */
  internal fun constructDataContextForAction(session: InlineCompletionSession) = DataContext {
    when (it) {
      "editor" -> session.request.editor
      "project" -> session.request.file.project
      else -> null
    }
  }

  private companion object {
    val LOG = logger<BackendInlineCompletionRemoteApiImpl>()
  }
}
