// Stand-in: Wip back end: CSS manager.
package org.jetbrains.wip.org.jetbrains.wip

import com.intellij.javascript.debugger.JavaScriptDebugProcess

class WipCssManager(process: JavaScriptDebugProcess<*>) {
  val styleSheets = mutableListOf<String>()

  fun clear() = styleSheets.clear()
}
