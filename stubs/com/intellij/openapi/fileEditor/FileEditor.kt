// Host platform stand-in.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface FileEditor

interface FileEditorNavigatable

class FileEditorManager {
  val openFiles = mutableListOf<VirtualFile>()
  /**
   * Only records the file, while the platform also opens an editor for it.
   */
  fun openFile(file: VirtualFile) = openFiles.add(file)

  companion object {
    fun getInstance(project: Project) = project.service(FileEditorManager::class.java) { FileEditorManager() }
  }
}
