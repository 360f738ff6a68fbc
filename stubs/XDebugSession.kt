// Stand-in: IDE debug session.
package com.intellij.xdebugger

class XDebugSession {
  /**
   * Settable here, while the platform's session only reports isStopped.
   */
  var isStopped = false
  var breakpointsMuted = false
  var runProfile: Any? = null

  fun areBreakpointsMuted() = breakpointsMuted
}
