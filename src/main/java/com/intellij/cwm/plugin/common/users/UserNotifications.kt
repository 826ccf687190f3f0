/*
 * Posts follow-related notices. A forced request runs accept at once and then reports it. An
 * unforced one offers accept as the notice's Follow action, so nothing happens until the user
 * performs it. A retarget notice names both users.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel

object UserNotifications {
  fun askForFollowOtherUser(project: Project, user: RdUserModel, force: Boolean, accept: () -> Unit) {
    if (force) {
      accept()
      Notification("You are following ${user.name}").notify(project)
    }
    else Notification("${user.name} asks you to follow them", AnAction("Follow", accept)).notify(project)
  }

  fun showFollowingRetargetNotification(project: Project, fromUser: RdUserModel, toUser: RdUserModel) =
    Notification("The following passed from ${fromUser.name} to ${toUser.name}").notify(project)
}
