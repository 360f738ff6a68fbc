// Stand-in: IDE registry.
package com.intellij.openapi.util.registry

import java.util.Properties

object Registry {
  private val defaults = Properties().apply { load(Registry::class.java.getResourceAsStream("/registry.properties")) }

  class RegistryValue(val text: String) {
    fun asInteger() = text.toInt()
  }

  fun get(key: String) = RegistryValue(System.getProperty(key) ?: defaults.getProperty(key))

  fun `is`(key: String) = get(key).text.toBoolean()
}
