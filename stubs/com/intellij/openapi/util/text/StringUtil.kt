// Host platform stand-in.
package com.intellij.openapi.util.text

object StringUtil {
  fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int): String =
    if (text.length <= maxLength) text else text.take(maxLength - suffixLength - 1) + "…" + text.takeLast(suffixLength)
}
