/*
 * Links the frontend user manager to a shared reactive UserModel. Once bindWithModel runs, the
 * model's users, followers, followed user and following, stop and retarget events are mirrored
 * into the base class's lists, properties and notifications. Outgoing actions such as jump, follow
 * and follow requests are written back to the model. bindWithModel must run before any override
 * that touches model, because model is lateinit. Log and error texts come from a companion table
 * that is decoded on first use and cached by index.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserFollowingRetarget
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

class ThinClientUserManager(project: Project) : UserManager(project) {

  /**
   * Set only by bindWithModel; reading it earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  override val cwmActionsAllowed: Boolean
    get() = !FrontendProcessInfo.isController

  internal fun bindWithModel(userModel: UserModel) {
    model = userModel

    // Properties are looked up once, when the connectable user is added; if none exist for that id
    // then, no connection state is flowed, and this handler does not look again.
    connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
      val userProperties = model.userProperties[connectableUser.user.userId]
      if (userProperties != null) {
        userProperties.connected.flowInto(connectableUserLt, connectableUser.connected)
      }
    }

    // Each user is registered for the lifetime of its model entry, under a copy whose name has
    // disallowed characters removed.
    model.users.view(serviceLifetime) { lt, _, user ->
      registerUser(lt, sanitizeUser(user))
    }

    // A follower id must already be present in model.users; otherwise error() throws
    // IllegalStateException inside this callback. The follower stays in followersList until its
    // entry's lifetime ends.
    model.followers.view(serviceLifetime) { lt, _, userId ->
      val userModel: RdUserModel = model.users[userId]
                                   ?: error(decodeString(1264032684, -1264046384, 2024193632368L.toInt()) + userId +
                                            decodeString(1264032691, -1264025957, 2024193632368L.toInt()))
      logger.debug {
        decodeString(1264032690, 1264051789, 2024193632368L.toInt()) + userModel.userId.clientIdValue +
        decodeString(1264032689, -1264032345, 2024193632368L.toInt()) + userModel.name
      }
      followersList.addUnique(lt, userModel)
    }

    // follow holds the id of the user being followed, or null. A non-null id that is absent from
    // model.users still leaves leadProperty null.
    model.follow.advise(serviceLifetime) { userId ->
      if (userId == null) logger.debug { decodeString(-816521587, -816522666, 69947020864845L.toInt()) }
      else logger.debug { decodeString(-816521590, 816521610, 69947020864845L.toInt()) + userId }

      if (userId != null) {
        leadProperty.value = model.users[userId]
      }
      else {
        leadProperty.value = null
      }
    }

    model.followingRequest.advise(serviceLifetime) { request ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      val userId = request.userId
      val user = model.users[userId]
                 ?: error(decodeString(-779549741, -779540242, 55485902958614L.toInt()) + userId +
                          decodeString(-779549742, -779547072, 55485902958614L.toInt()))
      logger.debug {
        decodeString(-779549731, 779529154, 55485902958614L.toInt()) + user.userId.clientIdValue +
        decodeString(-779549732, -779539106, 55485902958614L.toInt()) + user.name
      }
      // The user is asked to confirm; following starts only from the accept callback.
      UserNotifications.askForFollowOtherUser(project, user, request.force) { startFollowing(user) }
    }

    model.stopFollowingRequest.advise(serviceLifetime) { stopFollowingUserId ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      val localUserId = me.value?.userId
      // Throws IllegalStateException when the request names anyone other than the local user,
      // including when me has no value.
      check(localUserId == stopFollowingUserId) { decodeString(-1836125425, 1836136021, 38880502792391L.toInt()) }
      // With no current lead this is a no-op, so no notification is shown.
      if (lead.value != null) {
        logger.debug { decodeString(-1836125432, 1836149041, 38880502792391L.toInt()) }
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }

    // A retarget only shows a notification; the follow state is left to model.follow.
    model.followingRetarget.advise(serviceLifetime) { retarget: RdUserFollowingRetarget ->
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }

    // Queued on the application's event queue, so sessionEnabled turns true only after every
    // subscription above is in place.
    application.invokeLater {
      sessionEnabledProperty.set(true)
    }
  }

  /**
   * Keeps id and color bucket, and drops every character of the name matched by the regex.
   */
  private fun sanitizeUser(user: RdUserModel): RdUserModel =
    RdUserModel(user.userId, RdConstants.notAllowedNameCharactersRegex.replace(user.name, ""), user.colorBucket)

  override fun jumpTo(user: RdUserModel) {
    logger.debug { decodeString(-926574513, -926552769, 45534316702617L.toInt()) + user.userId }
    model.jumpTo.fire(user.userId)
  }

  override fun startFollowing(user: RdUserModel) {
    // Matches by value equality, not by id; zero or several matches give null, which clears
    // follow.
    val userId = model.users.entries.singleOrNull { it.value == user }?.key
    model.follow.value = userId
    // Takes a fresh Property holding lead.value as it reads right after follow is written.
    recentLead = Property(lead.value)
  }

  override fun stopFollowing() {
    // The snapshot is taken before follow is cleared, so recentLead keeps the user that was just
    // followed.
    val recentLeadVal = Property(lead.value)
    model.follow.value = null
    recentLead = recentLeadVal
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie makes the handler on model.followingRequest in this manager return early for this
    // fire.
    UserRequestFollowingCookie.using {
      model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest.fire(user.userId)
    }
  }

  override fun getUserById(id: RdUserId): RdUserModel? {
    return model.users[id]
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return model.userProperties[user.userId]
  }

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    // An empty chain at any step yields null, which means no kick action is added.
    val session = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value
    // The separator and kick action are appended only when a session exists and the user is not
    // the host.
    return if (session == null || user.isHost()) super.createUserActions(user) else super.createUserActions(user) + listOf(
      Separator(),
      createKickAction(session, user))
  }

  companion object {
    /**
     * Seven values, cycled by character index while unpacking.
     */
    private val UNPACK_KEYS = intArrayOf(52, 65, 120, 35, 62, 18, 20)

    /**
     * 256 entries, indexed by the low byte of an encoded string's first character.
     */
    private val DECODE_SHIFTS = intArrayOf(
      46, 117, 241, 47, 203, 38, 185, 88, 137, 238,
      0, 10, 141, 74, 212, 187, 59, 176, 98, 191,
      233, 123, 5, 130, 2, 113, 14, 30, 244, 55,
      31, 121, 28, 37, 222, 129, 91, 68, 95, 86,
      148, 20, 110, 248, 245, 87, 116, 174, 215, 254,
      183, 184, 196, 62, 146, 23, 108, 39, 220, 217,
      17, 207, 163, 67, 231, 165, 35, 18, 93, 159,
      168, 97, 84, 218, 192, 101, 171, 9, 53, 32,
      104, 167, 198, 253, 133, 81, 219, 170, 82, 127,
      107, 224, 111, 102, 199, 153, 12, 50, 179, 57,
      99, 119, 29, 232, 66, 213, 175, 79, 194, 243,
      239, 90, 51, 158, 169, 225, 92, 19, 149, 109,
      143, 234, 152, 206, 197, 164, 75, 142, 64, 209,
      120, 40, 76, 229, 166, 201, 80, 89, 251, 11,
      242, 33, 8, 36, 112, 77, 60, 247, 156, 246,
      188, 150, 160, 58, 193, 235, 115, 205, 186, 25,
      72, 190, 226, 21, 147, 195, 211, 56, 230, 136,
      71, 61, 223, 83, 228, 106, 210, 96, 145, 27,
      200, 162, 41, 13, 3, 161, 16, 73, 125, 43,
      48, 124, 155, 100, 15, 214, 63, 182, 204, 131,
      78, 34, 216, 180, 181, 189, 118, 134, 45, 132,
      154, 173, 7, 236, 208, 70, 6, 144, 151, 128,
      85, 105, 202, 221, 157, 138, 114, 24, 69, 1,
      44, 94, 4, 250, 139, 42, 178, 240, 103, 22,
      237, 122, 177, 140, 252, 49, 52, 126, 255, 26,
      135, 172, 249, 54, 65, 227)

    /**
     * Filled once when the companion initializes; decodedStrings has the same 31 slots.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(31)

    private val logger = Logger.getInstance(ThinClientUserManager::class.java)

    // Splits the packed sources into chunks; every chunk after the first is preceded by its length.
    private fun unpackStrings(): Array<String?> {
      val unpacked = arrayOfNulls<String>(31)
      var count = 0
      for ((source, firstChunkLength) in listOf("-------\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-" to 7, "--------\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-" to 8)) {
        var chunkLength = firstChunkLength
        // Starts at -1 so the increment at the top of the loop lands on 0 for the first chunk.
        var position = -1
        while (true) {
          position++
          val chars = source.substring(position, position + chunkLength).toCharArray()
          var i = 0
          do {
            // Each character is XORed with 13 xor UNPACK_KEYS[i % 7], so character 7 reuses the
            // key of character 0.
            chars[i] = (chars[i].code xor (13 xor UNPACK_KEYS[i % 7])).toChar()
            i++
          }
          while (i < chars.size)
          // count runs across both sources, so the second source's strings follow the first's.
          unpacked[count++] = String(chars).intern()
          // After the increment, position points at the length character of the next chunk. For
          // example, a first chunk of 7 leaves position at 7, and source[7] gives the next length.
          position += chunkLength
          if (position >= source.length) break
          chunkLength = source[position].code
        }
      }
      return unpacked
    }

    private fun decodeString(selector: Int, key: Int, seed: Int): String {
      // The masked index must fall in 0..30, or the array access throws.
      val index = (selector xor seed xor 0x33d3) and 0xffff
      // A cached result skips decoding entirely.
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      val shift = DECODE_SHIFTS[chars[0].code and 0xff]
      val mixedKey = key xor seed
      var evenKey = (mixedKey and 0xff) - shift
      // Wraps a negative difference into 0..255. For example, with a low byte of 50 and a shift of
      // 200, the result is -150 + 256 = 106.
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Rotates the 8-bit key right by 3 and XORs in the just-decoded character, so each
          // even-position character depends on the previous even one; odd positions use their own
          // chain.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // The decoded string is cached so later calls with the same index return it directly.
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
