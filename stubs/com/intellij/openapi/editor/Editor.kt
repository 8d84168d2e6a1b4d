// Host platform stand-in.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.project.Project

class CaretModel(var offset: Int = 0)

class Editor(val project: Project, text: String) {
  val caretModel = CaretModel()
  val editorId = EditorId(EditorId.editors.size).also { EditorId.editors.add(this) }
  var version = 0
  var text = text
    set(value) { field = value; version++ }
}
