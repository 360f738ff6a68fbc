// Stand-in: script debugger's VM model.
package org.jetbrains.debugger

import com.intellij.util.Url

interface DebugEventListener {
  fun navigated(newUrl: String) {}

  fun consoleMessage(text: String) {}
}

open class Script(val url: Url)

open class SuspendContext<F>(val vm: Vm)

class ScriptManager {
  val scripts = mutableListOf<Script>()

  fun findScriptByUrl(url: Url) = scripts.find { it.url == url }
}

abstract class Vm {
  val scriptManager = ScriptManager()
  var debugListeners = listOf<DebugEventListener>()

  abstract fun resume()
}
