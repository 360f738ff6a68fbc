// Stand-in: script debugger's source map.
package org.jetbrains.debugger.sourcemap

import com.intellij.util.Url

class MappingEntry(val generatedLine: Int, val generatedColumn: Int, val source: Int) {
  var nextGenerated: MappingEntry? = null
}

class MappingList(private val mappings: List<MappingEntry>) {
  init {
    mappings.zipWithNext { mapping, next -> mapping.nextGenerated = next }
  }

  fun getByIndex(index: Int) = mappings.getOrNull(index)
}

class SourceMap(val sources: List<Url>, mappings: List<MappingEntry>) {
  val generatedMappings = MappingList(mappings)
}
