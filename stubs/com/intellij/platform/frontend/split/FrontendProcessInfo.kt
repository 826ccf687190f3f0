// Stand-in for the host IDE's frontend process info.
package com.intellij.platform.frontend.split

object FrontendProcessInfo {
  var isController = false
}
