// Stand-in: debugger core's restart-frame action.
package com.intellij.javascript.debugger.actions

import com.intellij.openapi.actionSystem.AnAction

class JSRestartFrameAction : AnAction("JSRestartFrame")
