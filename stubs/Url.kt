// Stand-in: IDE Url and PatternUtil.
package com.intellij.util

import java.net.URLDecoder

data class Url(val text: String) {
  fun trimParameters() = Url(text.substringBefore('?').substringBefore('#'))

  fun toDecodedForm(): String = URLDecoder.decode(text.replace("+", "%2B"), Charsets.UTF_8)
}

object PatternUtil {
  fun convertToRegex(glob: String) = glob.map {
    when (it) {
      '*' -> ".*"
      '?' -> "."
      in "\\.^$+|()[]{}" -> "\\$it"
      else -> "$it"
    }
  }.joinToString("")
}
