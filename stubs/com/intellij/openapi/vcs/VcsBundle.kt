// Host platform stand-in.
package com.intellij.openapi.vcs

import java.util.ResourceBundle

object VcsBundle {
  /**
   * Takes only a key and returns the bundle text as stored, unlike the platform's
   * VcsBundle.message, which also accepts parameters and formats them into the message.
   */
  fun message(key: String): String = ResourceBundle.getBundle("messages.VcsBundle").getString(key)
}
