// Stand-in: IDE promise.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture

class Promise<T>(val future: CompletableFuture<T>) {
  fun <R> then(handler: (T) -> R) = Promise(future.thenApply(handler))

  // Runs whether the promise succeeds or fails.
  fun onProcessed(handler: (T?) -> Unit) = apply { future.whenComplete { value, _ -> handler(value) } }
}
