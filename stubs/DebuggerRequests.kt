// Stand-in: wip Debugger requests.
package org.jetbrains.wip.protocol.debugger

import org.jetbrains.jsonProtocol.Request

class ScriptPosition(val lineNumber: Int, val columnNumber: Int) {
  override fun toString() = "$lineNumber:$columnNumber"
}

class SetAsyncCallStackDepth(maxDepth: Int) : Request("Debugger.setAsyncCallStackDepth", maxDepth)

class SetBlackboxPatterns(patterns: List<String>) : Request("Debugger.setBlackboxPatterns", patterns)

class SetBlackboxedRanges(scriptId: String, positions: List<ScriptPosition>) : Request("Debugger.setBlackboxedRanges", scriptId, positions)

class SetSkipAllPauses(skip: Boolean) : Request("Debugger.setSkipAllPauses", skip)
