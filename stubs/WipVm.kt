// Stand-in: wip back end, and the browser or Node at its far end.
package org.jetbrains.wip

import com.intellij.util.Url
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.*
import org.jetbrains.jsonProtocol.*

class EventMap {
  private val handlers = mutableListOf<Pair<EventType<*, *>, (Any) -> Unit>>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> add(type: EventType<T, *>, handler: (T) -> Unit) = handlers.add(type to handler as (Any) -> Unit)

  fun <T : Any> handle(type: EventType<T, *>, event: T) = handlers.filter { it.first == type }.forEach { it.second(event) }
}

class WipCommandProcessor {
  val sent = mutableListOf<Request>()
  val eventMap = EventMap()

  /**
   * Only records the request and wraps its reply future; unlike the real processor, nothing goes
   * over a connection, and a reply comes only when a caller completes the request's reply.
   */
  fun send(request: Request) = Promise(request.reply).also { sent.add(request) }
}

open class WipVm : Vm() {
  val commandProcessor = WipCommandProcessor()
  val consoleMessageHandler = ConsoleMessageHandler()
  val evaluateContext = EvaluateContext()
  val breakpointManager = BreakpointManager()
  var currentUrl: Url? = null

  override fun resume() {
    commandProcessor.send(Request("Debugger.resume"))
  }

  fun navigated(url: String) {
    currentUrl = Url(url)
    debugListeners.forEach { it.navigated(url) }
  }

  inner class EvaluateContext {
    fun evaluate(expression: String) = commandProcessor.send(Request("Runtime.evaluate", expression))
  }

  inner class BreakpointManager {
    fun setBreakpoint(urlRegex: String, line: Int) = commandProcessor.send(Request("Debugger.setBreakpointByUrl", urlRegex, line))

    fun setBreakOnFirstStatement() = commandProcessor.send(Request("Debugger.setInstrumentationBreakpoint", "beforeScriptExecution"))
  }

  inner class ConsoleMessageHandler {
    fun consoleApiCalled(event: Any) = print(event)
    fun entryAdded(event: Any) = print(event)
    fun exceptionThrown(event: Any) = print(event)
    fun messageAdded(event: Any) = print(event)

    private fun print(event: Any) = debugListeners.forEach { it.consoleMessage("$event") }
  }
}

class NodeWipVm : WipVm()

class WipScript(val id: String, url: Url) : Script(url)

class WipSuspendContext(vm: WipVm, val isBreakOnStart: Boolean) : SuspendContext<Any>(vm)
