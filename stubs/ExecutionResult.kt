// Stand-in: IDE platform: a run's result.
package com.intellij.execution

interface ExecutionResult
