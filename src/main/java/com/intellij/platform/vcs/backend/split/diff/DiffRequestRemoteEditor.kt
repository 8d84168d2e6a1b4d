/*
 * A file editor for a diff shown on the frontend. It wraps its file's request chain in a handler
 * whose chain model starts at index 0 and later receives the viewer from the frontend.
 * createDiffNavigatable reads the index and the viewer state from that model.
 * BackendDiffFileEditorNavigatable only carries the result.
 */
package com.intellij.platform.vcs.backend.split.diff

import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.diffViewer.DiffRequestChainModel
import com.jetbrains.rd.util.string.IPrintable

class DiffRequestRemoteEditor(file: DiffViewerVirtualFile) : FileEditor {
  /**
   * The handler is null when the file yields no chain, and createDiffNavigatable then returns null
   * for this editor.
   */
  val handler: DiffRequestRemoteEditorHandler? = extractRequestChain(file)?.let { DiffRequestRemoteEditorHandler(it) }
}

// The frontend sets the index and the viewer on the chain model.
class DiffRequestRemoteEditorHandler(val chain: DiffRequestChain) {
  val chainModel: DiffRequestChainModel? = DiffRequestChainModel().apply { index.set(0) }
}

data class BackendDiffFileEditorNavigatable(val project: Project, val file: DiffViewerVirtualFile, val index: Int,
                                            val viewerState: IPrintable?) : FileEditorNavigatable
