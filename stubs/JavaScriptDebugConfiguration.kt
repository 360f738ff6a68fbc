// Stand-in: debugger core's run configuration.
package com.intellij.javascript.debugger.execution

class JavaScriptDebugConfiguration(val isUseFirstLineBreakpoints: Boolean?)
