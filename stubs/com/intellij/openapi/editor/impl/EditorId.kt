// Host platform stand-in.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import java.util.concurrent.CopyOnWriteArrayList

data class EditorId(val id: Int) {
  internal companion object {
    val editors = CopyOnWriteArrayList<Editor>()
  }
}

fun EditorId.findEditorOrNull(): Editor? = EditorId.editors.getOrNull(id)
