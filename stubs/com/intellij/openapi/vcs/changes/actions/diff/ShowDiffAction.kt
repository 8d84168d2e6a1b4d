// Host platform stand-in.
package com.intellij.openapi.vcs.changes.actions.diff

import com.intellij.diff.chains.*
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change

object ShowDiffAction {
  fun showDiffForChange(project: Project, changes: List<Change>) {
    val producers = changes.map { DiffRequestProducer { DiffRequest(it.file.name) } }
    FileEditorManager.getInstance(project).openFile(ChainDiffVirtualFile(SimpleDiffRequestChain.fromProducers(producers), "Diff: " + changes.joinToString()))
  }
}
