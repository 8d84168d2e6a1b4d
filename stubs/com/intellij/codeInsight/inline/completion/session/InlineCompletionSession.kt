// Host platform stand-in.
package com.intellij.codeInsight.inline.completion.session

import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap

data class InlineCompletionSessionId(val id: Long)

class InlineCompletionContext

class InlineCompletionSession(val id: InlineCompletionSessionId, val request: InlineCompletionRequest, val provider: InlineCompletionProvider) {
  val context = InlineCompletionContext()

  companion object {
    private val sessions = ConcurrentHashMap<Editor, InlineCompletionSession>()
    fun getOrNull(editor: Editor) = sessions[editor]
    fun init(session: InlineCompletionSession) = sessions.put(session.request.editor, session)
    fun remove(editor: Editor) = sessions.remove(editor)
  }
}
