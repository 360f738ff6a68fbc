// Stand-in: wip Console event.
package org.jetbrains.wip.protocol.console

import org.jetbrains.jsonProtocol.EventType

data class MessageAddedEventData(val text: String) {
  companion object { val TYPE = EventType<MessageAddedEventData, Unit>() }
}
