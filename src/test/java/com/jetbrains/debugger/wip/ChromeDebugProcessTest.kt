/*
 * Drives ChromeDebugProcess against two VMs that only record: page, which is started first and so
 * is the main VM, and node, a Node VM. Each request lands in a VM's commandProcessor.sent list.
 * Replies come only when a test completes a request's reply future, and protocol events are fed in
 * through eventMap. Each test then compares the flattened request log, or what the process
 * reports, with the expected values. The settings object is one shared instance, so filters resets
 * it for each test.
 */
package com.jetbrains.debugger.wip

import com.intellij.javascript.debugger.*
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.javascript.debugger.settings.*
import com.intellij.openapi.actionSystem.*
import com.intellij.util.Url
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.sourcemap.*
import org.jetbrains.wip.*
import org.jetbrains.wip.protocol.console.MessageAddedEventData
import org.jetbrains.wip.protocol.log.EntryAddedEventData
import org.jetbrains.wip.protocol.runtime.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ChromeDebugProcessTest {
  val session = XDebugSession()
  val connection = VmConnection<WipVm>()
  val process = ChromeDebugProcess(session, object : DebuggableFileFinder {}, connection).apply { libraryPatterns.add(Regex("lib/.*s")) }
  /**
   * Starting a VM only runs the handlers the process has already registered, so the process is
   * built first. Page is started before node, so page is the main VM.
   */
  val page = WipVm().also(connection::start)
  val node = NodeWipVm().also(connection::start)
  val script = WipScript("7", Url("a.js")).also(page.scriptManager.scripts::add)
  /**
   * The settings instance lives for the whole JVM, so its filters are cleared here. Otherwise the
   * filters added in blackboxing would leak into the patterns other tests expect.
   */
  val filters = JavaScriptDebuggerSettings.getInstance().apply { isDoNotStepIntoLibraryCode = true; steppingFilters.clear() }.steppingFilters

  // What a VM was sent after SetAsyncCallStackDepth.
  fun sent(vm: WipVm) = vm.commandProcessor.sent.drop(1).joinToString(";") { "$it".substringAfter('.') }

  fun pause(vm: WipVm, start: Boolean = true) = process.getSyntheticSuspend(WipSuspendContext(vm, start), script)

  /**
   * Source 0 is expected to count as library code and source 1 is not; a mapping with source -1
   * names neither.
   */
  fun map(vararg mappings: MappingEntry) = SourceMap(listOf(Url("l%69b/a.js?v=1"), Url("a.ts")), mappings.toList())

  @Test
  fun attach() {
    // Every VM gets this request first, which is why sent drops it.
    assertEquals("Debugger.setAsyncCallStackDepth(32)", "${page.commandProcessor.sent[0]}")
    val events = page.commandProcessor.eventMap
    events.handle(ConsoleAPICalledEventData.TYPE, ConsoleAPICalledEventData("a"))
    events.handle(EntryAddedEventData.TYPE, EntryAddedEventData("b"))
    events.handle(ExceptionThrownEventData.TYPE, ExceptionThrownEventData("c"))
    events.handle(MessageAddedEventData.TYPE, MessageAddedEventData("d"))
    // Events that arrive after the stop are expected to be dropped, so only four of the five
    // events are printed.
    session.isStopped = true
    events.handle(MessageAddedEventData.TYPE, MessageAddedEventData("e"))
    assertEquals(4, process.consolePrinter.size)
  }

  @Test
  fun navigation() {
    process.consolePrinter.add("x")
    process.cssManager!!.styleSheets.add("s")
    page.navigated("b")
    assertEquals(listOf<String>(), process.consolePrinter + process.cssManager!!.styleSheets)
  }

  @Test
  fun startUpPause() {
    session.breakpointsMuted = true
    session.runProfile = JavaScriptDebugConfiguration(true)
    assertEquals(SyntheticSuspendBreakpointInfo.SKIP, pause(page))
    // Muted breakpoints give setSkipAllPauses(true). The cleared filters leave only the library
    // pattern. First-line breakpoints give the instrumentation breakpoint, and then the VM
    // resumes.
    assertEquals("setSkipAllPauses(true);setBlackboxPatterns([lib/.*s]);setInstrumentationBreakpoint(beforeScriptExecution);resume()", sent(page))
    assertNull(pause(page, false))
  }

  @Test
  fun blackboxing() {
    filters += listOf(SteppingFilter(null), SteppingFilter("*.min.js"))
    // The expected ranges are 0:0 to 0:1, before the first mapping; 3:0 to 4:0, for source 0; and
    // 5:1 onward with no end, for source -1.
    val ranges = map(MappingEntry(0, 1, 1), MappingEntry(3, 0, 0), MappingEntry(4, 0, 1), MappingEntry(5, 1, -1))
    process.sourceMapFound(page, ranges, null, script.url, null)
    process.sourceMapFound(page, map(MappingEntry(0, 0, 1)), script, null, null)
    process.enableBlackboxing(true, page)
    // Disabling sends empty patterns and a single position at Int.MAX_VALUE; the repeated call
    // sends nothing.
    process.enableBlackboxing(false, page)
    process.enableBlackboxing(false, page)
    assertEquals("setBlackboxPatterns([lib/.*s, .*\\.min\\.js]);setBlackboxedRanges(7, [0:0, 0:1, 3:0, 4:0, 5:1]);" +
                 "setBlackboxPatterns([]);setBlackboxedRanges(7, [2147483647:2147483647])", sent(page))
  }

  @Test
  fun mute() {
    process.setMuteBreakpoints(true)
    assertEquals("setSkipAllPauses(true)".repeat(2), sent(page) + sent(node))
  }

  @Test
  fun toolbars() {
    val top = DefaultActionGroup(AnAction("Resume"), AnAction("RunToCursor"))
    val settings = DefaultActionGroup(AnAction("Other"))
    process.registerAdditionalActions(DefaultActionGroup(), top, settings)
    assertEquals("[Resume, JSRestartFrame, RunToCursor][WatchLastMethodReturnValue, Other]", "${top.actions}${settings.actions}")
  }

  @Test
  fun chromeOrNode() {
    page.navigated("a")
    node.navigated("b")
    val state = { listOf(process.getCurrentLocationUrl(), process.isFilesOnlyInLocalFileSystem(), process.isFilePathRegexpCreator()) }
    assertEquals(listOf(Url("a"), false, false), state())
    // This makes node the active VM, so the URL and the local-files answers follow node, while the
    // regexp answer still follows the main VM.
    pause(node, false)
    assertEquals(listOf(Url("b"), true, false), state())
    val nodeFirst = VmConnection<WipVm>()
    assertTrue(ChromeDebugProcess(session, object : DebuggableFileFinder {}, nodeFirst).also { nodeFirst.start(NodeWipVm()) }.isFilePathRegexpCreator())
  }

  @Test
  fun nodeThatIsNotMainResumesOnceItsEvaluationFails() {
    pause(node)
    assertFalse(sent(node).endsWith("resume()"))
    // A failed reply to the request node is waiting on still ends in resume().
    node.commandProcessor.sent.last().reply.completeExceptionally(Exception())
    assertTrue(sent(node).endsWith("resume()"))
  }

  @Test
  fun registryDecidesWhenTheSettingIsNull() {
    System.setProperty("js.debugger.break.on.first.statement", "true")
    session.runProfile = JavaScriptDebugConfiguration(null)
    process.initBreakpoints()
    // The property is cleared before the assertions so that a failure cannot leave it set; the
    // requests are already recorded.
    System.clearProperty("js.debugger.break.on.first.statement")
    assertTrue(sent(page).endsWith("setInstrumentationBreakpoint(beforeScriptExecution)"))
    assertTrue(sent(node).endsWith("setBreakpointByUrl(.*, 0)"))
  }
}
