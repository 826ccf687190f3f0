// Stand-in for the host IDE's actions.
package com.intellij.openapi.actionSystem

open class AnAction(val text: String, private val perform: () -> Unit = {}) {
  // This takes no AnActionEvent, unlike the platform's actionPerformed.
  fun actionPerformed() = perform()
}

class Separator : AnAction("-")
