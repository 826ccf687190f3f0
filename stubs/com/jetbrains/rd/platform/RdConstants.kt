// Stand-in for the reactive protocol library's constants.
package com.jetbrains.rd.platform

object RdConstants {
  val notAllowedNameCharactersRegex = Regex("[\\p{Cntrl}<>&\"]")
}
