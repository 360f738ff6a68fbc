// Stand-in: debugger core's base debug process.
package com.intellij.javascript.debugger

import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.openapi.actionSystem.*
import com.intellij.util.*
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.*
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.org.jetbrains.wip.WipCssManager

interface DebuggableFileFinder

enum class SyntheticSuspendBreakpointInfo { SKIP }

class V8ValueMarkerProvider(process: JavaScriptDebugProcess<*>)

class LineBreakpointManager {
  fun setAnyFirstLineBreakpoint(vm: Vm, urlRegex: String) = (vm as WipVm).breakpointManager.setBreakpoint(urlRegex, 0)
}

abstract class JavaScriptDebugProcess<C : VmConnection<*>>(val session: XDebugSession, finder: DebuggableFileFinder, connection: C, result: ExecutionResult?) {
  val collectVMs = mutableListOf<Vm>()
  private val initializedVms = mutableSetOf<Vm>()
  var activeVm: Vm? = null
  val mainVm get() = collectVMs.firstOrNull()
  val activeOrMainVm get() = activeVm ?: mainVm
  val vm get() = activeOrMainVm
  val lineBreakpointManager = LineBreakpointManager()
  val libraryPatterns = mutableListOf<Regex>()
  val blackBoxedScripts = mutableListOf<ScriptRanges>()
  var patternsUpdateNeeded = false
  var disableDoNotStepIntoLibraries = false
  val consolePrinter = mutableListOf<String>()
  var cssManager: WipCssManager? = null
  open val valueMarkerProvider: V8ValueMarkerProvider? = null

  init {
    connection.executeOnStart { collectVMs.add(it) }
    connection.addDebugListener(object : DebugEventListener {
      override fun consoleMessage(text: String) {
        consolePrinter.add(text)
      }
    })
  }

  class ScriptRanges(val scriptId: String) {
    val ranges = mutableListOf<Pair<Int, Int>>()
  }

  class WatchLastMethodReturnValueAction : AnAction("WatchLastMethodReturnValue")

  // Installs the breakpoints of each VM once.
  fun initBreakpoints() = collectVMs.filter(initializedVms::add).forEach(::beforeInitBreakpoints)

  protected open fun beforeInitBreakpoints(vm: Vm) {}

  fun resume(vm: Vm) = vm.resume()

  fun processBreakpointsHit(context: SuspendContext<*>, script: Script): SyntheticSuspendBreakpointInfo? {
    activeVm = context.vm
    return null
  }

  fun matchesCustomStepFilter(url: Url) = JavaScriptDebuggerSettings.getInstance().steppingFilters.any { filter ->
    filter.urlPattern?.let { Regex(PatternUtil.convertToRegex(it)).matches(url.text) } == true
  }

  open fun getCurrentLocationUrl(): Url? = null

  open fun getSyntheticSuspend(context: SuspendContext<*>, script: Script) = processBreakpointsHit(context, script)

  open fun isFilesOnlyInLocalFileSystem() = false

  open fun isFilePathRegexpCreator() = false

  open fun registerAdditionalActions(leftToolbar: DefaultActionGroup, topToolbar: DefaultActionGroup, settings: DefaultActionGroup) {}

  open fun enableBlackboxing(state: Boolean, vm: Vm) {
    disableDoNotStepIntoLibraries = !state
  }

  open fun sourceMapFound(vm: Vm, map: SourceMap, script: Script?, scriptUrl: Url?, setPromises: List<Promise<*>>?) {}
}
