// Stand-in: protocol requests and event types.
package org.jetbrains.jsonProtocol

import java.util.concurrent.CompletableFuture

class EventType<T, R>

open class Request(val method: String, vararg val params: Any?) {
  val reply = CompletableFuture<Any?>()

  override fun toString() = "$method(${params.joinToString()})"
}
