// Host platform stand-in.
package com.intellij.openapi.rd

import com.intellij.openapi.*
import com.jetbrains.rd.util.lifetime.Lifetime

fun Lifetime.createNestedDisposable(): Disposable = Disposable {}.also { onTermination { Disposer.dispose(it) } }
