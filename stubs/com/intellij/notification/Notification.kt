// Stand-in for the host IDE's notifications: notify prints the text and keeps the last one.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

/**
 * Unlike the platform's class, this takes no group id or type.
 */
class Notification(val text: String, vararg val actions: AnAction) {
  fun notify(project: Project) {
    println("Notification: $text")
    last = this
  }

  companion object {
    var last: Notification? = null
  }
}
