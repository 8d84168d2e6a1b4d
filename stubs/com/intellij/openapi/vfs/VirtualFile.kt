// Host platform stand-in.
package com.intellij.openapi.vfs

open class VirtualFile(val path: String) {
  val name: String get() = path.substringAfterLast('/')

  override fun toString() = path
}
