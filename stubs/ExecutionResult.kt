// Stand-in: IDE run result.
package com.intellij.execution

interface ExecutionResult
