// Host platform stand-in.
package com.intellij.openapi.actionSystem

import java.awt.event.InputEvent

fun interface DataContext {
  fun getData(dataId: String): Any?
}

class Presentation

enum class ActionUiKind { POPUP }

abstract class AnAction(val templateText: String) {
  abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent(val dataContext: DataContext, val place: String) {
  companion object {
    /**
     * Keeps only dataContext and place; the other arguments are dropped.
     */
    fun createEvent(action: AnAction, dataContext: DataContext, presentation: Presentation?, place: String, uiKind: ActionUiKind, event: InputEvent?) =
      AnActionEvent(dataContext, place)
  }
}
