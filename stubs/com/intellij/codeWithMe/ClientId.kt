// Host platform stand-in.
package com.intellij.codeWithMe

class ClientId(value: String) {
  companion object {
    /**
     * Ignores clientId; the platform makes it current while action runs.
     */
    fun <T> withClientId(clientId: ClientId, action: () -> T): T = action()
  }
}
