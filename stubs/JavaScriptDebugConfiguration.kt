// Stand-in: JavaScript debugger core: run configuration.
package com.intellij.javascript.debugger.execution

class JavaScriptDebugConfiguration(val isUseFirstLineBreakpoints: Boolean?)
