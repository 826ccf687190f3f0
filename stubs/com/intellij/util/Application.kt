// Stand-in for the host IDE's application: invokeLater runs on the AWT event thread.
package com.intellij.util

import java.awt.EventQueue

object Application {
  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)
}

val application = Application
