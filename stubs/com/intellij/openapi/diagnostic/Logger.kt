// Stand-in for the host IDE's logger: debug lines go to standard error when -Dlog.debug=true.
package com.intellij.openapi.diagnostic

class Logger(private val name: String) {
  val isDebugEnabled get() = java.lang.Boolean.getBoolean("log.debug")

  /**
   * Always prints; the platform's logger filters by level.
   */
  fun debug(message: String) = System.err.println("DEBUG $name: $message")

  companion object {
    fun getInstance(type: Class<*>) = Logger(type.simpleName)
  }
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}
