// Host platform stand-in.
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor

object BackendEditorHost {
  class Synchronizer(private val editor: Editor) {
    fun isVersionEqualTo(version: Int) = editor.version == version
  }

  fun getSynchronizer(editor: Editor): Synchronizer? = Synchronizer(editor)
}
