/*
 * Builds a "Kick <name>" action that fires the session's kick signal with that user's id when
 * performed.
 */
package com.intellij.cwm.frontend.users

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.thinclient.unattendedHost.UnattendedHostSession

fun createKickAction(session: UnattendedHostSession, user: RdUserModel) = AnAction("Kick ${user.name}") { session.kick.fire(user.userId) }
