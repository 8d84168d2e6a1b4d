// Host platform stand-in.
package com.jetbrains.rd.ide.model

import java.awt.Color
import java.util.concurrent.ConcurrentSkipListMap
import javax.swing.Icon

class RdProperty<T : Any> {
  @Volatile var valueOrNull: T? = null
  /**
   * Setting tells no subscriber, while a real rd property signals its change.
   */
  fun set(value: T) = run { valueOrNull = value }
}

class RdCall<T> {
  private var handler: (T) -> Unit = {}
  fun set(handler: (T) -> Unit) = run { this.handler = handler }
  operator fun invoke(argument: T) = handler(argument)
}

data class RdLocalChangesItem(val children: List<Int>, val text: String, val icon: Icon?, val isHelperNode: Boolean, val backgroundColor: Color?)

class RdLocalChangesTree {
  val nodes: MutableMap<Int, RdLocalChangesItem> = ConcurrentSkipListMap()
  val roots = RdProperty<List<Int>>()
}

class LocalChangesWindowModel {
  val showDiff = RdCall<Int>()
  val title = RdProperty<String>()
  val tree = RdLocalChangesTree()
}
