/*
 * Posts the fixed notice, for the given project, that the host ended the following.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.notification.Notification
import com.intellij.openapi.project.Project

object GuestNotifications {
  fun showFollowingStoppedNotification(project: Project) = Notification("The host stopped the following").notify(project)
}
