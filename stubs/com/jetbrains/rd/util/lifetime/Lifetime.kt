// Host platform stand-in.
package com.jetbrains.rd.util.lifetime

class Lifetime {
  private val actions = mutableListOf<() -> Unit>()
  fun onTermination(action: () -> Unit) = actions.add(action)
  fun terminate() = actions.asReversed().forEach { it() }.also { actions.clear() }
}
