// Host platform stand-in.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import kotlinx.coroutines.flow.Flow

class InlineCompletionRequest(val editor: Editor) {
  val file = PsiFile(editor.project)
}

fun interface InlineCompletionProviderPresentation {
  fun getTooltipActions(project: Project): List<AnAction>?
}

interface InlineCompletionProvider {
  val providerPresentation: InlineCompletionProviderPresentation
  fun getSuggestion(request: InlineCompletionRequest): Flow<String>

  companion object {
    // A plain mutable list here; the platform reads providers from an extension point.
    val providers = mutableListOf<InlineCompletionProvider>()
  }
}
