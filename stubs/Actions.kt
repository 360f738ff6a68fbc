// Stand-in: IDE actions and their groups.
package com.intellij.openapi.actionSystem

open class AnAction(val id: String) {
  override fun toString() = id
}

/**
 * Unlike the platform's Anchor, this one has no LAST or AFTER.
 */
enum class Anchor { FIRST, BEFORE }

class Constraints(val anchor: Anchor, val actionId: String?) {
  companion object {
    val FIRST = Constraints(Anchor.FIRST, null)
  }
}

class DefaultActionGroup(vararg actions: AnAction) {
  val actions = actions.toMutableList()

  fun addAction(action: AnAction, constraints: Constraints) {
    actions.add(if (constraints.anchor == Anchor.FIRST) 0 else actions.indexOfFirst { it.id == constraints.actionId }, action)
  }
}
