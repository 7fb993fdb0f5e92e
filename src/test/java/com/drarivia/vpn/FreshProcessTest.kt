/*
 * Checks, in a process where the core daemon never started, that a sticky restart of the VPN
 * service fails and stops itself, leaving the tunnel idle. It also checks that an activity created
 * afterwards still loads controlUrl and shows the core's error toast exactly once.
 */
package com.drarivia.vpn

import android.content.ContextWrapper
import android.webkit.WebView
import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A process of its own (a JVM per test class), so no daemon runs until the app starts one. */
@RunWith(RobolectricTestRunner::class)
class FreshProcessTest {

  @Test
  fun coreFailsUntilTheDaemonRunsAndItsErrorToastsOnce() {
    val app = RuntimeEnvironment.getApplication()
    // Pointing filesDir at a directory that does not exist keeps the daemon from starting, so
    // controlUrl stays null.
    VpnController.ensureDaemon(object : ContextWrapper(app) {
      override fun getFilesDir() = File(app.filesDir, "missing")
    })
    assertNull(VpnController.controlUrl)

    // A sticky restart in this process: the core has no daemon to connect to.
    val service = Robolectric.setupService(DrariviaVpnService::class.java)
    // A null intent is what the system delivers on a sticky restart.
    service.onStartCommand(null, 0, 1)
    await { shadowOf(service).isStoppedBySelf }
    assertEquals(VpnController.Tunnel.IDLE, VpnController.tunnel)

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idle()
    activity.render()
    val webView: WebView = activity.findViewById(R.id.webView)
    assertEquals(VpnController.controlUrl, shadowOf(webView).lastLoadedUrl)
    assertEquals("core daemon not running", ShadowToast.getTextOfLatestToast())
    assertEquals(1, ShadowToast.shownToastCount())
  }
}
