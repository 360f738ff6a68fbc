// Stand-in: wip Runtime events.
package org.jetbrains.wip.protocol.runtime

import org.jetbrains.jsonProtocol.EventType

data class ConsoleAPICalledEventData(val text: String) {
  companion object { val TYPE = EventType<ConsoleAPICalledEventData, Unit>() }
}

data class ExceptionThrownEventData(val text: String) {
  companion object { val TYPE = EventType<ExceptionThrownEventData, Unit>() }
}
