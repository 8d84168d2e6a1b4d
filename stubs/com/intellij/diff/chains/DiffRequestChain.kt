// Host platform stand-in.
package com.intellij.diff.chains

class DiffRequest(val title: String)

fun interface DiffRequestProducer {
  /**
   * No context or indicator arguments, unlike the platform's process.
   */
  fun process(): DiffRequest
}

interface DiffRequestChain {
  val requests: List<DiffRequestProducer>
}

class SimpleDiffRequestChain private constructor(override val requests: List<DiffRequestProducer>) : DiffRequestChain {
  constructor(request: DiffRequest) : this(listOf(DiffRequestProducer { request }))

  companion object {
    fun fromProducers(producers: List<DiffRequestProducer>) = SimpleDiffRequestChain(producers)
  }
}
