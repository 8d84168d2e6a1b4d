/*
 * Backend side of split inline completion for one editor. Each handler registers itself in a
 * shared map keyed by editor when it is constructed, and the remote API looks it up there. A
 * frontend request starts a stored session with the first registered provider and returns that
 * provider's texts signed with the session id. hardHide ends the session only when its context
 * matches, then pushes a Hide event to collectors of backendEvents.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.InlineCompletionBackendEvent
import com.intellij.codeInsight.inline.completion.split.SignedInlineCompletionSuggestion
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import java.util.concurrent.ConcurrentHashMap

class BackendInlineCompletionHandler(private val editor: Editor) {
  /**
   * extraBufferCapacity 64 lets tryEmit succeed without suspending while up to 64 events wait for
   * slow collectors. With no collector at all, an event is simply dropped, since there is no
   * replay.
   */
  private val events = MutableSharedFlow<InlineCompletionBackendEvent>(extraBufferCapacity = 64)
  val backendEvents: Flow<InlineCompletionBackendEvent> = events

  init {
    // Registration happens in init, so construction alone is enough. A later handler for the same
    // editor replaces the earlier one.
    handlers[editor] = this
  }

  fun invokeFrontendRequest(sessionId: InlineCompletionSessionId, request: InlineCompletionRequest): Flow<SignedInlineCompletionSuggestion> {
    // Only the first provider is consulted. With none registered, no session is created and the
    // flow is empty.
    val provider = InlineCompletionProvider.providers.firstOrNull() ?: return emptyFlow()
    // init replaces any session already stored for the same editor.
    InlineCompletionSession.init(InlineCompletionSession(sessionId, request, provider))
    return provider.getSuggestion(request).map { SignedInlineCompletionSuggestion(sessionId, it) }
  }

  fun hardHide(context: InlineCompletionContext, finishType: InlineCompletionUsageTracker.ShownEvents.FinishType) {
    // Contexts are compared by identity, so a context from an earlier session leaves the current
    // one untouched and nothing is emitted.
    val session = InlineCompletionSession.getOrNull(editor)?.takeIf { it.context === context } ?: return
    // The session is removed before the event is emitted, so a collector reacting to Hide already
    // finds no session.
    InlineCompletionSession.remove(editor)
    events.tryEmit(InlineCompletionBackendEvent.Hide(session.id, finishType))
  }

  companion object {
    private val handlers = ConcurrentHashMap<Editor, BackendInlineCompletionHandler>()

    /**
     * When the registry key is unset, the flag counts as on.
     */
    fun shouldProceed(): Boolean = Registry.`is`("inline.completion.split.backend", true)

    fun shouldSkip(): Boolean = !shouldProceed()

    fun getOrNull(editor: Editor): BackendInlineCompletionHandler? = handlers[editor]
  }
}
