// Stand-in: wip CSS manager.
package org.jetbrains.wip.org.jetbrains.wip

import com.intellij.javascript.debugger.JavaScriptDebugProcess

class WipCssManager(process: JavaScriptDebugProcess<*>) {
  val styleSheets = mutableListOf<String>()

  fun clear() = styleSheets.clear()
}
