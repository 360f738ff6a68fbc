// Does the IDE's part: joins ChromeDebugProcess to its hosts and plays a user's session.
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.settings.*
import com.intellij.openapi.actionSystem.*
import com.intellij.util.Url
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.debugger.wip.ChromeDebugProcess
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.sourcemap.*
import org.jetbrains.wip.*
import org.jetbrains.wip.protocol.runtime.ConsoleAPICalledEventData

fun main() {
  val session = XDebugSession()
  val connection = VmConnection<WipVm>()
  // The process registers its start handler and its console listener here, so the VMs must be
  // started after it.
  val process = ChromeDebugProcess(session, object : DebuggableFileFinder {}, connection)
  process.libraryPatterns.add(Regex(".*/node_modules/.*"))
  val settings = JavaScriptDebuggerSettings.getInstance()
  settings.steppingFilters.add(SteppingFilter("*/vendor/*"))
  settings.isDoNotStepIntoLibraryCode = true
  // Page starts first and so becomes the main VM; node is a second VM that is not the main one.
  val page = WipVm().also(connection::start)
  val node = NodeWipVm().also(connection::start)
  // The script is registered on page under id 7, so a source map that is given only the script's
  // URL can be tied to it.
  val script = WipScript("7", Url("/app.js")).also(page.scriptManager.scripts::add)

  page.commandProcessor.eventMap.handle(ConsoleAPICalledEventData.TYPE, ConsoleAPICalledEventData("hello"))
  process.getSyntheticSuspend(WipSuspendContext(page, true), script)
  process.getSyntheticSuspend(WipSuspendContext(node, true), WipScript("1", Url("/server.js")))
  // Completes the request that node, which is not the main VM, waits on after its break on start.
  node.commandProcessor.sent.last().reply.complete("42|node")
  val mappings = listOf(MappingEntry(0, 0, 0), MappingEntry(3, 0, 1), MappingEntry(9, 5, -1))
  process.sourceMapFound(page, SourceMap(listOf(Url("/node_modules/a.js"), Url("/app.ts")), mappings), null, script.url, null)
  process.enableBlackboxing(false, page)
  process.enableBlackboxing(true, page)
  session.breakpointsMuted = true
  // Sends setSkipAllPauses(true) to both VMs.
  process.setMuteBreakpoints(true)
  println("Console: ${process.consolePrinter}")
  // Navigating clears the console, so the last print shows it empty.
  page.navigated("/next.html")

  val top = DefaultActionGroup(AnAction("Resume"), AnAction("RunToCursor"))
  val more = DefaultActionGroup(AnAction("ShowLibraryFrames"))
  // JSRestartFrame goes before RunToCursor, and WatchLastMethodReturnValue goes first in the
  // settings group.
  process.registerAdditionalActions(DefaultActionGroup(), top, more)
  println("Toolbar: ${top.actions}\nSettings: ${more.actions}\nPage was sent: ${page.commandProcessor.sent}")
  println("Node was sent: ${node.commandProcessor.sent}\nConsole after the navigation: ${process.consolePrinter}")
}
