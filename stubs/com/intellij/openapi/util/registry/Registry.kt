// Host platform stand-in.
package com.intellij.openapi.util.registry

object Registry {
  /**
   * Reads a system property, unlike the platform, which reads its own registry.
   */
  fun `is`(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
}
