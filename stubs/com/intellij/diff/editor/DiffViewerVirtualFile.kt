// Host platform stand-in.
package com.intellij.diff.editor

import com.intellij.diff.chains.*
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.vfs.VirtualFile

abstract class DiffViewerVirtualFile(name: String) : VirtualFile(name)

class SimpleDiffVirtualFile(private val request: DiffRequest) : DiffViewerVirtualFile(request.title) {
  fun getRequest() = request
}

class ChainDiffVirtualFile(private val chain: DiffRequestChain, name: String) : DiffViewerVirtualFile(name) {
  fun getChain() = chain
}

interface DiffVirtualFileWithProducers {
  fun collectDiffProducers(selectedOnly: Boolean): List<DiffRequestProducer>?
}

interface DiffEditorViewer

class DiffEditorViewerFileEditor(val editorViewer: DiffEditorViewer) : FileEditor
