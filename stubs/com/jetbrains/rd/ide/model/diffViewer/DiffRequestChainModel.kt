// Host platform stand-in.
package com.jetbrains.rd.ide.model.diffViewer

import com.jetbrains.rd.ide.model.RdProperty
import com.jetbrains.rd.util.string.IPrintable

data class OneSideState(val caretOffset: Int) : IPrintable

data class TwoSideState(val side: Int, val caretOffset: Int) : IPrintable

class OneSideDiffViewerModel {
  val state = RdProperty<OneSideState>()
}

class TwoSideDiffViewerModel {
  val state = RdProperty<TwoSideState>()
}

class DiffRequestChainModel {
  val index = RdProperty<Int>()
  val viewer = RdProperty<Any>()
}
