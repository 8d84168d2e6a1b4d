// Host platform stand-in.
package com.intellij.ui.content

class Content(val tabName: String, val displayName: String)
