// Stand-in for the reactive protocol library's collection helpers.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.reactive.Lifetime
import com.jetbrains.rd.util.reactive.ViewableList

fun <T : Any> ViewableList<T>.addUnique(lifetime: Lifetime, value: T) {
  if (value in this) return
  add(value)
  lifetime.onTermination { remove(value) }
}
