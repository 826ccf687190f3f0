/*
 * Holds a session's user state as reactive properties and lists that subclasses fill, and leaves
 * following, jumping and lookups to their abstract methods. createUserActions reads me and lead on
 * every call, so menus built later reflect their current values. UserRequestFollowingCookie is one
 * global flag that is true only while a block passed to using runs.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

abstract class UserManager(val project: Project) {
  val serviceLifetime = Lifetime()
  val connectableUsers = ViewableList<ConnectableUser>()
  val followersList = ViewableList<RdUserModel>()
  val me = Property<RdUserModel?>(null)
  val leadProperty = Property<RdUserModel?>(null)
  val lead = leadProperty
  var recentLead = Property<RdUserModel?>(null)
  val sessionEnabledProperty = Property(false)

  abstract val cwmActionsAllowed: Boolean

  fun registerUser(lifetime: Lifetime, user: RdUserModel) = connectableUsers.addUnique(lifetime, ConnectableUser(user))

  abstract fun jumpTo(user: RdUserModel)
  abstract fun startFollowing(user: RdUserModel)
  abstract fun stopFollowing()
  abstract fun requestFollowing(user: RdUserModel, force: Boolean)
  abstract fun requestStopFollowing(user: RdUserModel)
  abstract fun getUserById(id: RdUserId): RdUserModel?
  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  open fun createUserActions(user: RdUserModel): List<AnAction> {
    // There are no actions when cwmActionsAllowed is false or for the local user. Otherwise Follow
    // becomes Stop Following for the current lead: with Ann as lead, Ann gets Stop Following and
    // Jump To.
    if (!cwmActionsAllowed || user.userId == me.value?.userId) return emptyList()
    val follow = if (user.userId == lead.value?.userId) AnAction("Stop Following") { stopFollowing() } else AnAction("Follow") { startFollowing(user) }
    return listOf(follow, AnAction("Jump To") { jumpTo(user) })
  }
}

class ConnectableUser(val user: RdUserModel) {
  val connected = Property(false)
}

fun RdUserModel.isHost() = userId.clientIdValue == "Host"

object UserRequestFollowingCookie {
  var isLocalChange = false

  fun using(block: () -> Unit) {
    isLocalChange = true
    try {
      block()
    }
    finally {
      // This runs in finally, so a block that throws still clears the flag.
      isLocalChange = false
    }
  }
}
