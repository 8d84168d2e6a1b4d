/*
 * Helpers the backend uses for diff tabs. canExtractRequestChain and extractRequestChain read a
 * diff request chain out of the kinds of virtual file a diff can be opened in.
 * createDiffNavigatable turns a remote diff editor, whose state the frontend sets through a chain
 * model, or a local diff editor into a navigatable that holds the request index and the viewer's
 * caret state. getDiffEditorTabName shortens long tab titles.
 */
package com.intellij.platform.vcs.backend.split.diff

import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.diff.editor.DiffEditorViewerFileEditor
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.diff.editor.DiffVirtualFileWithProducers
import com.intellij.diff.editor.SimpleDiffVirtualFile
import com.intellij.diff.tools.util.side.OnesideTextDiffViewer
import com.intellij.diff.tools.util.side.TwosideTextDiffViewer
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vcs.changes.ChainBackedDiffPreviewProvider
import com.intellij.openapi.vcs.changes.ChangeViewDiffRequestProcessor
import com.intellij.openapi.vcs.changes.PreviewDiffVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.diffViewer.OneSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.OneSideState
import com.jetbrains.rd.ide.model.diffViewer.TwoSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.TwoSideState
import com.jetbrains.rd.util.string.IPrintable

/**
 * A true answer does not promise a chain: a preview file whose provider is not chain-backed passes
 * here but gets null below. A file that only implements DiffVirtualFileWithProducers gets false
 * here, though extractRequestChain reads it.
 */
internal fun canExtractRequestChain(file: VirtualFile): Boolean {
  return file is SimpleDiffVirtualFile ||
         file is ChainDiffVirtualFile ||
         file is PreviewDiffVirtualFile
}

@Suppress("UnstableApiUsage")
internal fun extractRequestChain(file: VirtualFile): DiffRequestChain? {
  // The first matching type wins, so a SimpleDiffVirtualFile that also has producers takes the
  // single-request branch.
  if (file is SimpleDiffVirtualFile) {
    return SimpleDiffRequestChain(file.getRequest())
  }
  else if (file is ChainDiffVirtualFile) {
    return file.getChain()
  }
  else if (file is DiffVirtualFileWithProducers) {
    // false asks for all producers, not only the selected ones. A null list means no chain.
    val producers = file.collectDiffProducers(false) ?: return null
    return SimpleDiffRequestChain.fromProducers(producers)
  }
  else if (file is PreviewDiffVirtualFile) {
    val provider = file.getProvider()
    if (provider is ChainBackedDiffPreviewProvider) {
      return provider.createDiffRequestChain()
    }
  }
  return null
}

@Suppress("UnstableApiUsage")
fun createDiffNavigatable(project: Project, file: DiffViewerVirtualFile, editor: FileEditor): FileEditorNavigatable? {
  // index and viewerState are each assigned once on every branch that reaches the constructor
  // call.
  val index: Int
  val viewerState: IPrintable?
  if (editor is DiffRequestRemoteEditor) {
    val handler = editor.handler ?: return null
    val chainModel = handler.chainModel ?: return null
    // Any missing piece on the remote side (handler, chain model, index or viewer) gives null. An
    // unknown viewer model still yields a navigatable, with a null state.
    index = chainModel.index.valueOrNull ?: return null
    val viewerModel = chainModel.viewer.valueOrNull ?: return null
    viewerState = when (viewerModel) {
      is OneSideDiffViewerModel -> viewerModel.state.valueOrNull
      is TwoSideDiffViewerModel -> viewerModel.state.valueOrNull
      else -> null
    }
  }
  else if (editor is DiffEditorViewerFileEditor) {
    val diffViewer = editor.editorViewer
    if (diffViewer !is ChangeViewDiffRequestProcessor) return null

    val changes = diffViewer.iterateAllChanges()
    // If the current change is not in the list, indexOf gives -1, and that -1 is passed on
    // unchanged.
    index = changes.indexOf(diffViewer.currentChange)

    val viewer = diffViewer.activeViewer ?: return null

    // A one-side state holds the caret offset. A two-side state holds the current side's index and
    // the caret offset in that side's editor.
    viewerState = when (viewer) {
      is OnesideTextDiffViewer -> OneSideState(viewer.editor.caretModel.offset)
      is TwosideTextDiffViewer -> TwoSideState(viewer.currentSide.index, viewer.currentEditor.caretModel.offset)
      else -> null
    }
  }
  else return null
  return BackendDiffFileEditorNavigatable(project, file, index, viewerState)
}

/* The text in tab headers has a limit—if the length reaches 30 characters,
the text is cut at the first space, or shortened to 30 characters if no earlier space exists */
fun getDiffEditorTabName(tabName: String): String {
  // Names under 30 characters are returned unchanged.
  if (tabName.length < 30) return tabName
  val indexOfSpace = tabName.indexOf(' ')
  // The range 1..<30 excludes index 0, so a leading space never cuts the name to empty. For
  // example, "Diff: a-rather-long-file-name.kt" (32 characters) is cut at index 5, giving "Diff:".
  return if (indexOfSpace in 1..<30) {
    tabName.substring(startIndex = 0, endIndex = indexOfSpace)
  }
  else {
    // suffixLength 0 keeps only the start of the name. The test expects 29 'x' followed by "…" for
    // a 40-character run of 'x'.
    StringUtil.shortenTextWithEllipsis(tabName, /* maxLength = */ 30, /* suffixLength = */ 0)
  }
}
