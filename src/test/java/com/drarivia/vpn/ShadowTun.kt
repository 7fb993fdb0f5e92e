/*
 * Gives the tests a tun without a device. establish returns whatever a test put in tun and counts
 * each call. detachFd stores the descriptor in a list and returns its index as the fd, and adoptFd
 * turns that index back into the same object.
 */
package com.drarivia.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor

// The device's part, which the JVM lacks: a tun that VpnService.Builder establishes, and raw
// descriptors that detachFd hands out and adoptFd takes back.

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
  @RealObject private lateinit var builder: VpnService.Builder

  @Implementation fun addAddress(address: String, prefixLength: Int) = builder
  @Implementation fun addRoute(address: String, prefixLength: Int) = builder
  @Implementation fun addDnsServer(address: String) = builder
  /**
   * A null tun makes establish return null, and the call is still counted.
   */
  @Implementation fun establish(): ParcelFileDescriptor? = tun.also { established++ }

  companion object {
    var tun: ParcelFileDescriptor? = null
    var established = 0
  }
}

@Implements(ParcelFileDescriptor::class)
class ShadowTunFd : ShadowParcelFileDescriptor() {
  @RealObject private lateinit var pfd: ParcelFileDescriptor

  @Implementation fun detachFd(): Int {
    detached += pfd
    // An fd here is a list index, so the third descriptor detached is fd 2.
    return detached.lastIndex
  }

  companion object {
    val detached = mutableListOf<ParcelFileDescriptor>()

    @JvmStatic @Implementation fun adoptFd(fd: Int) = detached[fd]
  }
}
