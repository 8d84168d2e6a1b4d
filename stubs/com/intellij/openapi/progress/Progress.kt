// Host platform stand-in.
package com.intellij.openapi.progress

import kotlinx.coroutines.runInterruptible

/**
 * No progress indicator is installed, unlike the platform, which gives the action one.
 */
suspend fun <T> coroutineToIndicator(action: () -> T): T = runInterruptible { action() }
