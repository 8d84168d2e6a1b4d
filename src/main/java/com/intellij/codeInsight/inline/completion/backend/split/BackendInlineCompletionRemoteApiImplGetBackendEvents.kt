/*
 * Serves the backend's inline completion event stream for one editor, found by its EditorId, to a
 * remote caller. If the shouldProceed gate fails, the editor is not found or the editor has no
 * handler, the caller gets an empty RpcFlow instead of an error.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.split.InlineCompletionBackendEvent
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.findEditorOrNull
import fleet.rpc.core.RpcFlow
import fleet.rpc.core.toRpc
import kotlinx.coroutines.CoroutineScope

internal class BackendInlineCompletionRemoteApiImplGetBackendEvents(
  private val editorId: EditorId,
) {
  suspend operator fun invoke(scope: CoroutineScope): RpcFlow<InlineCompletionBackendEvent> {
    if (!BackendInlineCompletionHandler.shouldProceed()) return RpcFlow.empty()
    val editor = editorId.findEditorOrNull() ?: return RpcFlow.empty()
    val handler = BackendInlineCompletionHandler.getOrNull(editor) ?: return RpcFlow.empty()
    return handler.backendEvents.toRpc()
  }
}
