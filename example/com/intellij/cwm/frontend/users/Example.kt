/*
 * Runs a small demo: it binds a ThinClientUserManager to a fresh UserModel and adds users, the
 * first one as host. It makes the second user the local one, accepts the host's follow request,
 * then prints each user's connection state and actions, and finally the lead.
 */
package com.intellij.cwm.frontend.users

import com.intellij.notification.Notification
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.util.reactive.Property
import java.awt.EventQueue

fun main(args: Array<String>) {
  val manager = ThinClientUserManager(object : Project {})
  val model = UserModel()
  manager.bindWithModel(model)
  val users = args.ifEmpty { arrayOf("Ann", "Bob", "Cy") }.mapIndexed { i, name ->
    RdUserModel(RdUserId(if (i == 0) "Host" else "Guest$i"), name, i)
  }
  for (user in users) {
    model.userProperties[user.userId] = RdUserProperties(Property(true))
    model.users[user.userId] = user
  }
  // At least two names are needed, because users[1] becomes the local user.
  manager.me.value = users[1]
  EventQueue.invokeAndWait {}
  model.followingRequest.fire(RdUserFollowingRequest(users[0].userId, false))
  // Performs the Follow action that the unforced request left on the last notification, which
  // makes the host the lead.
  Notification.last!!.actions[0].actionPerformed()
  for (user in manager.connectableUsers) {
    val actions = manager.createUserActions(user.user).map { it.text }
    println("${user.user.name}, connected: ${user.connected.value}, actions: $actions")
  }
  println("Lead: ${manager.lead.value?.name}")
}
