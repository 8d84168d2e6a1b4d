// Host platform stand-in.
package com.intellij.diff.tools.util.side

import com.intellij.openapi.editor.Editor

interface DiffViewer

class OnesideTextDiffViewer(val editor: Editor) : DiffViewer

enum class Side { LEFT, RIGHT; val index get() = ordinal }

class TwosideTextDiffViewer(val currentSide: Side, val currentEditor: Editor) : DiffViewer
