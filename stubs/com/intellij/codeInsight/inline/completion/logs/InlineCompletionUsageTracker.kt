// Host platform stand-in.
package com.intellij.codeInsight.inline.completion.logs

object InlineCompletionUsageTracker {
  object ShownEvents {
    /**
     * Only two values here; the platform's FinishType has many more.
     */
    enum class FinishType { SELECTED, ESCAPE_PRESSED }
  }
}
