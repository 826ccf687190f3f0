/*
 * Drives ThinClientUserManager through a real UserModel. Each test gets a freshly bound pair
 * holding three connected users, with Bob as the local user. Tests edit the model or fire its
 * signals, then check the manager's properties, the last notification and the menu texts. Events
 * naming an unknown id or another user are expected to throw IllegalStateException.
 * FrontendProcessInfo.isController and the control session are global, so the action test resets
 * both before it ends.
 */
package com.intellij.cwm.frontend.users

import com.intellij.notification.Notification
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.util.reactive.*
import com.jetbrains.thinclient.unattendedHost.*
import java.awt.EventQueue
import kotlin.test.*

class ThinClientUserManagerTest {
  private val model = UserModel()
  private val manager = ThinClientUserManager(object : Project {})
  private val host = RdUserModel(RdUserId("Host"), "Ann", 0)
  private val me = RdUserModel(RdUserId("Guest1"), "Bob", 1)
  // The tests expect these angle brackets to be stripped in connectableUsers ("Cy") but kept in
  // notification text.
  private val guest = RdUserModel(RdUserId("Guest2"), "C<y>", 2)
  private val nobody = RdUserId("nobody")
  private val fired = mutableListOf<Any>()

  @BeforeTest
  fun bind() {
    System.setProperty("log.debug", "true")
    manager.bindWithModel(model)
    for (user in listOf(host, me, guest)) {
      model.userProperties[user.userId] = RdUserProperties(Property(true))
      model.users[user.userId] = user
    }
    manager.me.value = me
  }

  // Joins each name with its connection flag, for example "Annfalse", so one string checks both.
  private fun names() = manager.connectableUsers.map { it.user.name + it.connected.value }

  private fun texts(user: RdUserModel) = manager.createUserActions(user).map { it.text }

  @Test
  fun `users bind and the session is enabled`() {
    // Lets events already queued on the AWT thread run first; the session flag is expected to be
    // set by then.
    EventQueue.invokeAndWait {}
    assertTrue(manager.sessionEnabledProperty.value)
    model.userProperties[host.userId]!!.connected.value = false
    assertEquals(listOf("Annfalse", "Bobtrue", "Cytrue"), names())
    // Removing a user from the model is expected to drop its entry.
    model.users.remove(me.userId)
    assertEquals(listOf("Annfalse", "Cytrue"), names())
  }

  @Test
  fun `followers and lead follow the model`() {
    model.followers.add(guest.userId)
    model.follow.value = host.userId
    assertEquals(listOf(guest), manager.followersList)
    assertEquals(host, manager.lead.value)
    model.follow.value = null
    assertNull(manager.lead.value)
    assertFailsWith<IllegalStateException> { model.followers.add(nobody) }
  }

  @Test
  fun `following requests ask, or follow at once when forced`() {
    // Unforced: follow stays null until the notice's single Follow action runs.
    model.followingRequest.fire(RdUserFollowingRequest(host.userId, false))
    assertNull(model.follow.value)
    Notification.last!!.actions.single().actionPerformed()
    assertEquals(host, manager.lead.value)
    model.followingRequest.fire(RdUserFollowingRequest(guest.userId, true))
    assertEquals(guest, manager.lead.value)
    assertFailsWith<IllegalStateException> { model.followingRequest.fire(RdUserFollowingRequest(nobody, false)) }
  }

  @Test
  fun `host stops the following of me only, and retargets`() {
    model.follow.value = host.userId
    // The request targets the local user, so follow is cleared and the host notice is posted.
    model.stopFollowingRequest.fire(me.userId)
    assertNull(model.follow.value)
    assertEquals("The host stopped the following", Notification.last!!.text)
    assertFailsWith<IllegalStateException> { model.stopFollowingRequest.fire(guest.userId) }
    model.followingRetarget.fire(RdUserFollowingRetarget(host, guest))
    assertEquals("The following passed from Ann to C<y>", Notification.last!!.text)
  }

  @Test
  fun `calls reach the model and requests are not answered locally`() {
    // recentLead keeps the host even after stopFollowing clears follow.
    manager.startFollowing(host)
    assertEquals(host, manager.recentLead.value)
    manager.stopFollowing()
    assertNull(model.follow.value)
    assertEquals(host, manager.recentLead.value)
    for (signal in listOf(model.jumpTo, model.stopFollowingRequest)) signal.advise(Lifetime()) { fired += it }
    model.followingRequest.advise(Lifetime()) { fired += it.userId }
    manager.jumpTo(guest)
    manager.requestFollowing(host, true)
    manager.requestStopFollowing(guest)
    assertEquals(listOf<Any>(guest.userId, host.userId, guest.userId), fired)
    // An incoming forced request sets the lead, but the manager's own forced request leaves follow
    // null.
    assertNull(model.follow.value)
    assertEquals(host, manager.getUserById(host.userId))
    assertSame(model.userProperties[host.userId], manager.getUserProperties(host))
  }

  @Test
  fun `user actions`() {
    model.follow.value = host.userId
    assertEquals(listOf("Stop Following", "Jump To"), texts(host))
    assertTrue(texts(me).isEmpty())
    // With the host as lead, index 0 for the guest is Follow, so performing it makes the guest the
    // lead.
    manager.createUserActions(guest)[0].actionPerformed()
    assertEquals(guest, manager.lead.value)
    // As controller, even the host is expected to get no actions.
    FrontendProcessInfo.isController = true
    assertTrue(texts(host).isEmpty())
    FrontendProcessInfo.isController = false
    val session = UnattendedHostSession()
    session.kick.advise(Lifetime()) { fired += it }
    // With an unattended host session open, guests are expected to gain a separator and a Kick
    // entry; the host is not.
    ThinClientUnattendedHostControlHost.session.value = ControlSession().apply { model.session.value = session }
    try {
      assertEquals(listOf("Follow", "Jump To"), texts(host))
      // Index 3 is Kick C<y>, which fires kick with the guest's id.
      manager.createUserActions(guest)[3].actionPerformed()
      assertEquals(listOf("Stop Following", "Jump To", "-", "Kick C<y>"), texts(guest))
      assertEquals(listOf<Any>(guest.userId), fired)
    }
    finally {
      ThinClientUnattendedHostControlHost.session.value = null
    }
  }
}
