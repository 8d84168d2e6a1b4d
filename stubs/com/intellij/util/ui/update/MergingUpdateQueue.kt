// Host platform stand-in.
package com.intellij.util.ui.update

import com.intellij.openapi.*
import java.util.Timer
import javax.swing.JComponent
import kotlin.concurrent.schedule

class Update(val identity: Any, val runnable: Runnable) {
  companion object {
    fun create(identity: Any, runnable: Runnable) = Update(identity, runnable)
  }
}

// Runs the last update of each identity queued within span ms.
class MergingUpdateQueue(name: String, private val span: Int, isActive: Boolean, component: JComponent?, parent: Disposable) : Disposable {
  private val pending = LinkedHashMap<Any, Update>()
  /**
   * Ignores isActive and component and runs updates on this timer thread, while the platform's
   * queue holds them while inactive.
   */
  private val timer = Timer(name, true)

  init {
    Disposer.register(parent, this)
  }

  @Synchronized fun queue(update: Update) {
    if (pending.isEmpty()) timer.schedule(span.toLong()) { synchronized(this) { pending.values.toList().also { pending.clear() } }.forEach { it.runnable.run() } }
    pending[update.identity] = update
  }

  @Synchronized override fun dispose() = timer.cancel()
}
