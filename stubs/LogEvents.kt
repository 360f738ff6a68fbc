// Stand-in: wip Log event.
package org.jetbrains.wip.protocol.log

import org.jetbrains.jsonProtocol.EventType

data class EntryAddedEventData(val text: String) {
  companion object { val TYPE = EventType<EntryAddedEventData, Unit>() }
}
