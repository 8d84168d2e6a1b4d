// Host platform stand-in.
package com.intellij.openapi.diagnostic

import java.util.logging.Logger

/**
 * Gives a java.util.logging logger, unlike the platform's logger(), which gives its own Logger
 * class.
 */
inline fun <reified T : Any> logger(): Logger = Logger.getLogger(T::class.java.name)
