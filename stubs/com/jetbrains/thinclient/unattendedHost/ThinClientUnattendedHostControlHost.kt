// Stand-in for the host IDE's unattended host control: the open control session, if any.
package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

object ThinClientUnattendedHostControlHost {
  val session = Property<ControlSession?>(null)

  fun getInstance() = this
}

class ControlSession(val model: ControlModel = ControlModel())

class ControlModel(val session: Property<UnattendedHostSession?> = Property(null))

class UnattendedHostSession(val kick: Signal<RdUserId> = Signal())
