// Stand-in: debugger core's settings.
package com.intellij.javascript.debugger.settings

class SteppingFilter(val urlPattern: String?)

class JavaScriptDebuggerSettings {
  var isDoNotStepIntoLibraryCode = false
  val steppingFilters = mutableListOf<SteppingFilter>()

  companion object {
    private val instance = JavaScriptDebuggerSettings()

    // Unsaved in-memory instance here, unlike the IDE's debugger settings, which persist.
    fun getInstance() = instance
  }
}
