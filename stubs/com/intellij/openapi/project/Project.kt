// Host platform stand-in.
package com.intellij.openapi.project

class Project(val name: String) {
  private val services = HashMap<Class<*>, Any>()

  @Synchronized fun <T : Any> service(type: Class<T>, create: () -> T): T = type.cast(services.getOrPut(type, create))
  override fun toString() = name
}
