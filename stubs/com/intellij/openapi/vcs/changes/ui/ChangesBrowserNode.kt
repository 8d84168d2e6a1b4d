// Host platform stand-in.
package com.intellij.openapi.vcs.changes.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.LocalChangeList
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.content.Content
import java.awt.Color
import javax.swing.Icon
import javax.swing.tree.*

// Rendered plainly: the text of its user object, no icon, no colour.
open class ChangesBrowserNode<T>(userObject: T) : DefaultMutableTreeNode(userObject) {
  open fun getTextPresentation() = userObject.toString()
  open fun getIcon(): Icon? = null
  open fun getBackgroundColor(project: Project): Color? = null
}

object ChangesTree {
  val DEFAULT_GROUPING_KEYS = listOf("directory")
}

class ChangesGroupingSupport(project: Project, source: Any, showConflictsNode: Boolean) {
  private val listeners = mutableListOf<() -> Unit>()
  var grouping = emptySet<String>()
    private set

  /**
   * Takes the keys unchecked and tells no listener, while the platform skips unsupported keys.
   */
  fun setGroupingKeysOrSkip(keys: Set<String>) = run { grouping = keys }

  operator fun set(key: String, state: Boolean) {
    val old = grouping
    grouping = if (state) old + key else old - key
    if (old != grouping) listeners.forEach { it() }
  }

  fun addPropertyChangeListener(listener: () -> Unit) = listeners.add(listener)
}

class ChangesViewContentManager {
  val contents = mutableListOf<Content>()
  fun findContent(tabName: String) = contents.find { it.tabName == tabName }

  companion object {
    fun getInstance(project: Project) = project.service(ChangesViewContentManager::class.java) { ChangesViewContentManager() }
  }
}

// A node per change list with its changes, grouped by directory if asked, then a tag node per other non-empty collection.
class TreeModelBuilder(project: Project, private val grouping: Set<String>) {
  private val root = ChangesBrowserNode<Any>(project)

  fun setChangeLists(lists: List<LocalChangeList>, skipSingleDefault: Boolean, helper: Any?) = apply {
    for (list in lists) {
      val listNode = ChangesBrowserNode(list).also { root.add(it) }
      for ((directory, changes) in list.changes.groupBy { it.file.path.substringBeforeLast('/') }) {
        // One flat node per parent path, while the platform nests directory nodes.
        val parent = if ("directory" in grouping) ChangesBrowserNode(VirtualFile(directory)).also { listNode.add(it) } else listNode
        changes.forEach { parent.add(ChangesBrowserNode(it)) }
      }
    }
  }

  private fun tag(name: String, files: List<VirtualFile>) = apply {
    if (files.isNotEmpty()) root.add(ChangesBrowserNode(name).apply { files.forEach { add(ChangesBrowserNode(it)) } })
  }

  fun setLocallyDeletedPaths(files: List<VirtualFile>) = tag("Locally Deleted", files)
  fun setModifiedWithoutEditing(files: List<VirtualFile>) = tag("Modified without Checkout", files)
  fun setSwitchedFiles(files: List<VirtualFile>) = tag("Switched", files)
  fun setSwitchedRoots(roots: List<VirtualFile>) = tag("Switched Roots", roots)
  fun setLockedFolders(files: List<VirtualFile>) = tag("Locked Folders", files)
  fun setLogicallyLockedFiles(files: List<VirtualFile>) = tag("Locked Files", files)
  fun setUnversioned(files: List<VirtualFile>) = tag("Unversioned Files", files)
  fun build() = DefaultTreeModel(root)
}
