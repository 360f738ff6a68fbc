/*
 * Runs a Chromium/V8 debugging session over the wip protocol on top of JavaScriptDebugProcess.
 * When the connection starts, console events are routed to the VM's console handler and the async
 * call stack depth is set; before breakpoints are installed, the mute state, library blackboxing
 * and first-statement breaking are pushed to the VM. Source maps found for scripts are scanned
 * into per-script blackboxed ranges (source URL checks are cached) and flagged through
 * patternsUpdateNeeded, which enableBlackboxing reads and setBlackboxing/clearBlackboxing reset.
 * Break-on-start pauses are consumed by installing breakpoints and resuming.
 */
package com.jetbrains.debugger.wip

import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.JavaScriptDebugProcess.ScriptRanges
import com.intellij.javascript.debugger.JavaScriptDebugProcess.WatchLastMethodReturnValueAction
import com.intellij.javascript.debugger.SyntheticSuspendBreakpointInfo
import com.intellij.javascript.debugger.V8ValueMarkerProvider
import com.intellij.javascript.debugger.actions.JSRestartFrameAction
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.openapi.actionSystem.Anchor
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PatternUtil
import com.intellij.util.Url
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.wip.NodeWipVm
import org.jetbrains.wip.WipScript
import org.jetbrains.wip.WipSuspendContext
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.org.jetbrains.wip.WipCssManager
import org.jetbrains.wip.protocol.console.MessageAddedEventData
import org.jetbrains.wip.protocol.debugger.ScriptPosition
import org.jetbrains.wip.protocol.debugger.SetAsyncCallStackDepth
import org.jetbrains.wip.protocol.debugger.SetBlackboxPatterns
import org.jetbrains.wip.protocol.debugger.SetBlackboxedRanges
import org.jetbrains.wip.protocol.debugger.SetSkipAllPauses
import org.jetbrains.wip.protocol.log.EntryAddedEventData
import org.jetbrains.wip.protocol.runtime.ConsoleAPICalledEventData
import org.jetbrains.wip.protocol.runtime.ExceptionThrownEventData
import java.util.WeakHashMap

/**
 * Entry point for chromium-based debugging. Interacts with Developer Tools via wip
 */
open class ChromeDebugProcess(session: XDebugSession,
                              finder: DebuggableFileFinder,
                              connection: VmConnection<out WipVm>,
                              executionResult: ExecutionResult? = null) : JavaScriptDebugProcess<VmConnection<out WipVm>>(session, finder, connection, executionResult) {
  /**
   * Weak keys let an entry disappear once its Url is no longer referenced elsewhere, so the cache
   * does not pin source URLs of finished scripts.
   */
  private val blackBoxCache = WeakHashMap<Url, Boolean>()

  override val valueMarkerProvider: V8ValueMarkerProvider by lazy {
    V8ValueMarkerProvider(this)
  }

  fun onStart(vm: WipVm) {
    // Every registered handler is wrapped so that events arriving after the session has stopped
    // are silently dropped.
    fun <T : Any> addMessageHandler(type: EventType<T, *>, handler: (T) -> Unit) {
      vm.commandProcessor.eventMap.add(type) { event ->
        if (!session.isStopped) {
          handler(event)
        }
      }
    }

    addMessageHandler(ConsoleAPICalledEventData.TYPE) { vm.consoleMessageHandler.consoleApiCalled(it) }
    addMessageHandler(EntryAddedEventData.TYPE) { vm.consoleMessageHandler.entryAdded(it) }
    addMessageHandler(ExceptionThrownEventData.TYPE) { vm.consoleMessageHandler.exceptionThrown(it) }
    addMessageHandler(MessageAddedEventData.TYPE) { vm.consoleMessageHandler.messageAdded(it) }

    // The registry value is read once per connection start; later registry changes do not reach an
    // already started VM.
    val asyncCallStackDepth = Registry.get("js.debugger.async.call.stack.depth").asInteger()
    vm.commandProcessor.send(SetAsyncCallStackDepth(asyncCallStackDepth))
  }

  override fun getCurrentLocationUrl(): Url? {
    return (activeOrMainVm as WipVm?)?.currentUrl
  }

  /**
   * A break-on-start pause is never shown to the user: breakpoints are installed while the VM is
   * paused, then it is resumed and SKIP is returned. A non-main Node VM resumes only after the
   * process-name evaluation settles, whether it succeeds or fails.
   */
  override fun getSyntheticSuspend(context: SuspendContext<*>, script: Script): SyntheticSuspendBreakpointInfo? {
    val vm = context.vm
    if (context is WipSuspendContext && context.isBreakOnStart) {
      initBreakpoints()
      if (vm != mainVm && vm is NodeWipVm) {
        evaluateProcessName(vm).onProcessed { resume(vm) }
      }
      else {
        resume(vm)
      }
      return SyntheticSuspendBreakpointInfo.SKIP
    }
    return processBreakpointsHit(context, script)
  }

  /**
   * The expression yields e.g. pid 1234 with argv [node, app.js] as "1234|node,app.js"; the result
   * itself is discarded and only completion is reported.
   */
  fun evaluateProcessName(vm: WipVm): Promise<Unit> {
    return vm.evaluateContext!!.evaluate("process.pid + \"|\" + process.argv.join(\",\")")
      .then<Unit> { }
  }

  override fun isFilesOnlyInLocalFileSystem(): Boolean {
    return vm is NodeWipVm
  }

  override fun registerAdditionalActions(leftToolbar: DefaultActionGroup, topToolbar: DefaultActionGroup, settings: DefaultActionGroup) {
    super.registerAdditionalActions(leftToolbar, topToolbar, settings)

    topToolbar.addAction(JSRestartFrameAction(), Constraints(Anchor.BEFORE, "RunToCursor"))

    settings.addAction(WatchLastMethodReturnValueAction(), Constraints.FIRST)
  }

  /**
   * Order matters: mute state and blackboxing reach the VM before super installs breakpoints, and
   * first-statement breaking is requested last.
   */
  protected override fun beforeInitBreakpoints(vm: Vm) {
    (vm as WipVm).commandProcessor.send(SetSkipAllPauses(session.areBreakpointsMuted()))

    val settings = JavaScriptDebuggerSettings.getInstance()
    if (settings.isDoNotStepIntoLibraryCode) {
      setBlackboxing(vm)
    }

    super.beforeInitBreakpoints(vm)

    // The run configuration's flag wins; the registry default applies only when the profile is not
    // a JavaScriptDebugConfiguration or the flag is null.
    val breakOnFirstStatement = (session.runProfile as? JavaScriptDebugConfiguration)?.isUseFirstLineBreakpoints
                                ?: Registry.`is`("js.debugger.break.on.first.statement")
    if (breakOnFirstStatement) {
      if (vm is NodeWipVm) {
        // Node VMs get a first-line breakpoint for any file via the ".*" pattern instead of the
        // breakpoint manager's break-on-first-statement.
        lineBreakpointManager.setAnyFirstLineBreakpoint(vm, ".*")
      }
      else {
        vm.breakpointManager.setBreakOnFirstStatement()
      }
    }
  }

  override fun enableBlackboxing(state: Boolean, vm: Vm) {
    // Work is done only when the requested state differs from the current one
    // (disableDoNotStepIntoLibraries false means enabled, so state true alone does nothing) or
    // source maps have added ranges since the last push.
    if (state != !disableDoNotStepIntoLibraries || patternsUpdateNeeded) {
      if (state) {
        val settings = JavaScriptDebuggerSettings.getInstance()
        if (settings.isDoNotStepIntoLibraryCode) {
          setBlackboxing(vm as WipVm)
        }
        else {
          clearBlackboxing(vm as WipVm)
        }
      }
      else {
        clearBlackboxing(vm as WipVm)
      }
    }
    super.enableBlackboxing(state, vm)
  }

  private fun clearBlackboxing(vm: WipVm) {
    vm.commandProcessor.send(SetBlackboxPatterns(listOf()))
    for (scriptRange in blackBoxedScripts) {
      // Each previously blackboxed script gets a single position beyond any real line and column,
      // so no code in it falls inside a blackboxed range.
      vm.commandProcessor.send(SetBlackboxedRanges(scriptRange.scriptId, listOf(ScriptPosition(Int.MAX_VALUE, Int.MAX_VALUE))))
    }
    patternsUpdateNeeded = false
  }

  private fun setBlackboxing(vm: WipVm) {
    // Library patterns and custom step-filter URL globs (converted to regexes) go out as one list
    // that replaces the VM's previous patterns.
    val patterns = mutableListOf<String>()
    libraryPatterns.forEach {
      patterns.add(it.toString())
    }
    val settings = JavaScriptDebuggerSettings.getInstance()
    val customStepFilters = settings.steppingFilters
      .mapNotNull { it.urlPattern }
      .map { PatternUtil.convertToRegex(it) }
    patterns.addAll(customStepFilters)
    vm.commandProcessor.send(SetBlackboxPatterns(patterns))
    for (scriptRanges in blackBoxedScripts) {
      vm.commandProcessor.send(SetBlackboxedRanges(scriptRanges.scriptId, scriptRanges.ranges.map { (line, column) -> ScriptPosition(line, column) }))
    }
    patternsUpdateNeeded = false
  }

  override fun sourceMapFound(vm: Vm, map: SourceMap, script: Script?, scriptUrl: Url?, setPromises: List<Promise<*>>?) {
    super.sourceMapFound(vm, map, script, scriptUrl, setPromises)
    // With no Script, scriptUrl must be non-null for the lookup; anything that is not a WipScript
    // is ignored.
    val wipScript = (script ?: vm.scriptManager.findScriptByUrl(scriptUrl!!)) as? WipScript ?: return

    val ranges = ScriptRanges(wipScript.id)
    var blackboxed = false
    // Ranges are toggle points starting in the not-blackboxed state. Example: mappings at (0,5)
    // library source, (3,0) app source, (7,0) unmapped give (0,0), then (3,0) and (7,0),
    // blackboxing 0:0–3:0 and everything from 7:0 on.
    var mapping = map.generatedMappings.getByIndex(0)

    // if first mapping does not start at (0,0) then zeroth region is blackboxed
    if (mapping != null && (mapping.generatedLine != 0 || mapping.generatedColumn != 0)) {
      ranges.ranges.add(Pair(0, 0))
      blackboxed = true
    }

    while (mapping != null) {
      val source = mapping.source
      // unmapped regions are treated as blackboxed
      val state = source == -1 || needsBlackboxing(map.sources[source])
      if (state != blackboxed) {
        ranges.ranges.add(Pair(mapping.generatedLine, mapping.generatedColumn))
        blackboxed = !blackboxed
      }
      // Consecutive mappings from the same source index are skipped, so only source changes are
      // evaluated.
      do {
        mapping = mapping!!.nextGenerated
      } while (mapping != null && mapping.source == source)
    }
    // Scripts without any toggle are not stored; otherwise the flag makes the next
    // enableBlackboxing call resend ranges.
    if (ranges.ranges.isNotEmpty()) {
      blackBoxedScripts.add(ranges)
      patternsUpdateNeeded = true
    }
  }

  private fun needsBlackboxing(sourceUrl: Url): Boolean {
    // containsKey is needed because a cached false is a valid answer that a null check would miss.
    if (blackBoxCache.containsKey(sourceUrl)) {
      return blackBoxCache[sourceUrl]!!
    }
    val needBlackboxing = libraryPatterns.any {
      // The URL is matched with its parameters trimmed and in decoded form; custom step filters
      // are consulted only if no library pattern matches.
      it.matches(sourceUrl.trimParameters().toDecodedForm())
    } || matchesCustomStepFilter(sourceUrl)
    blackBoxCache[sourceUrl] = needBlackboxing
    return needBlackboxing
  }

  fun setMuteBreakpoints(state: Boolean) {
    for (vm in collectVMs) {
      // VMs that are not WipVm have no wip command processor and are skipped.
      val proc = (vm as? WipVm)?.commandProcessor ?: continue
      proc.send(SetSkipAllPauses(state))
    }
  }

  override fun isFilePathRegexpCreator(): Boolean {
    return mainVm is NodeWipVm
  }

  init {
    // onStart runs when the connection starts, so handler registration and the async depth command
    // reach each VM before use.
    connection.executeOnStart(::onStart)

    cssManager = WipCssManager(this)

    connection.addDebugListener(object : DebugEventListener {
      override fun navigated(newUrl: String) {
        // Navigating to a new page clears console output and CSS state belonging to the previous
        // page.
        consolePrinter.clear()
        cssManager?.clear()
      }

      // ignore other methods
    })
  }
}
