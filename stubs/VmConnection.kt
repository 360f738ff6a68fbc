// Stand-in: script debugger's VM connection.
package org.jetbrains.debugger.connection

import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Vm

class VmConnection<T : Vm> {
  private val startHandlers = mutableListOf<(T) -> Unit>()
  private val debugListeners = mutableListOf<DebugEventListener>()

  fun executeOnStart(handler: (T) -> Unit) {
    startHandlers.add(handler)
  }

  fun addDebugListener(listener: DebugEventListener) {
    debugListeners.add(listener)
  }

  fun start(vm: T) {
    vm.debugListeners = debugListeners
    startHandlers.forEach { it(vm) }
  }
}
