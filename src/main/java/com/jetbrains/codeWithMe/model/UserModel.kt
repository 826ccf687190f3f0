/*
 * Declares the user model: maps of user records and per-user properties keyed by RdUserId, the
 * follower ids and the followed id, and signals for follow, stop, retarget and jump events.
 * RdUserId and RdUserModel are data classes, so equal ids built separately find the same map
 * entries.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdUserId(val clientIdValue: String)

data class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int)

class RdUserProperties(val connected: Property<Boolean>)

class RdUserFollowingRequest(val userId: RdUserId, val force: Boolean)

class RdUserFollowingRetarget(val fromUser: RdUserModel, val toUser: RdUserModel)

class UserModel {
  val users = ViewableMap<RdUserId, RdUserModel>()
  val userProperties = ViewableMap<RdUserId, RdUserProperties>()
  val followers = ViewableList<RdUserId>()
  val follow = Property<RdUserId?>(null)
  val followingRequest = Signal<RdUserFollowingRequest>()
  val stopFollowingRequest = Signal<RdUserId>()
  val followingRetarget = Signal<RdUserFollowingRetarget>()
  val jumpTo = Signal<RdUserId>()
}
