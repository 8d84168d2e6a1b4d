// Host platform stand-in.
package com.intellij.openapi.vcs.changes

import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.editor.*
import com.intellij.diff.tools.util.side.DiffViewer
import com.intellij.openapi.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class ContentRevision(val file: VirtualFile)

class Change(val beforeRevision: ContentRevision?, val afterRevision: ContentRevision?) {
  val file: VirtualFile get() = (afterRevision ?: beforeRevision)!!.file
  override fun toString() = file.name
}

class LocalChangeList(val name: String, val changes: Collection<Change>) {
  override fun toString() = name
}

open class ChangeListAdapter {
  open fun changeListsChanged() {}
}

open class ChangeListManager {
  private val listeners = CopyOnWriteArrayList<ChangeListAdapter>()

  fun addChangeListListener(listener: ChangeListAdapter, disposable: Disposable) =
    Disposer.register(disposable) { listeners.remove(listener) }.also { listeners.add(listener) }

  fun fireChangeListsChanged() = listeners.forEach { it.changeListsChanged() }

  companion object {
    fun getInstance(project: Project): ChangeListManager = ChangeListManagerImpl.getInstanceImpl(project)
  }
}

class ChangeListManagerImpl : ChangeListManager() {
  /**
   * Plain lists set by callers, while the platform computes these from version control state.
   */
  var changeLists = emptyList<LocalChangeList>()
  var unversionedFilesPaths = emptyList<VirtualFile>()
  var deletedFiles = emptyList<VirtualFile>()
  var modifiedWithoutEditing = emptyList<VirtualFile>()
  var lockedFolders = emptyList<VirtualFile>()
  var switchedFilesMap = emptyList<VirtualFile>()
  var switchedRoots = emptyList<VirtualFile>()
  var logicallyLockedFolders = emptyList<VirtualFile>()

  companion object {
    fun getInstanceImpl(project: Project) = project.service(ChangeListManagerImpl::class.java) { ChangeListManagerImpl() }
  }
}

interface DiffPreviewProvider

interface ChainBackedDiffPreviewProvider : DiffPreviewProvider {
  fun createDiffRequestChain(): DiffRequestChain?
}

class PreviewDiffVirtualFile(private val provider: DiffPreviewProvider) : DiffViewerVirtualFile("Preview") {
  fun getProvider() = provider
}

class ChangeViewDiffRequestProcessor(private val changes: List<Change>) : DiffEditorViewer {
  var currentChange: Change? = null
  var activeViewer: DiffViewer? = null
  fun iterateAllChanges() = changes
}
