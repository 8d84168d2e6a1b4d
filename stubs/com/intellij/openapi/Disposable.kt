// Host platform stand-in.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()
  /**
   * Accepts an already disposed parent; the platform throws.
   */
  @Synchronized fun register(parent: Disposable, child: Disposable) = children.getOrPut(parent) { mutableListOf() }.add(child)

  fun dispose(disposable: Disposable) {
    synchronized(this) { children.remove(disposable) }?.asReversed()?.forEach(::dispose)
    disposable.dispose()
  }
}
