/*
 * Drives MainActivity's DrariviaNative bridge and DrariviaVpnService through Robolectric, with the
 * tun and descriptor shadows installed. Intents the bridge starts are popped from the shadow
 * application and handed to a service each test builds itself. await then polls until the
 * service's background thread reaches the expected state. Each test starts with a fresh activity,
 * a new tun, consent granted and the tunnel reset, because VpnController's state outlives a single
 * test.
 */
package com.drarivia.vpn

import android.app.Activity
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.webkit.WebView
import java.io.File

import com.drarivia.mobile.Mobile

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/**
 * Runs every task queued on the paused main looper right away, so state changes and toasts posted
 * there become visible.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits for the service's background work, then runs what it posted to the main thread. */
fun await(done: () -> Boolean) {
  // Polls every 10 ms for up to 10 seconds, then fails with an IllegalStateException saying "timed
  // out".
  val end = System.currentTimeMillis() + 10_000
  while (!done()) {
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(10)
  }
  idle()
}

/**
 * True while any thread in the JVM has a frame from the service class or a class nested in it,
 * since nested and lambda class names extend the service's name.
 */
fun startRunning() =
  Thread.getAllStackTraces().values.any { s -> s.any { it.className.startsWith(DrariviaVpnService::class.java.name) } }

/** Waits until no thread runs the service's tunnel start any more. */
fun awaitStarts() = await { !startRunning() }

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowTunFd::class])
class VpnJobsTest {

  private val app = RuntimeEnvironment.getApplication()
  private lateinit var activity: MainActivity
  private lateinit var webView: WebView
  private lateinit var bridge: MainActivity.WebBridge
  private lateinit var tun: ParcelFileDescriptor

  @Before
  fun launch() {
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launcher.component!!.className)
    activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    webView = activity.findViewById(R.id.webView)
    // Fetches the object the activity registered under DrariviaNative, so tests call its methods
    // directly instead of through page JavaScript.
    bridge = shadowOf(webView).getJavascriptInterface("DrariviaNative") as MainActivity.WebBridge
    // A read-write temp file becomes the tun that establish returns, and whether its descriptor is
    // still valid later shows whether it was closed.
    tun = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    ShadowTunBuilder.tun = tun
    // A null prepare result means consent is already given, so connect needs no consent screen.
    ShadowVpnService.setPrepareResult(null)
    // Resets any tunnel state an earlier test left behind, then idles so the callbacks it posted
    // run first.
    VpnController.onTunnelDown()
    idle()
  }

  @After
  fun forgetActivity() {
    // Clears the change callback after each test, so no callback from a finished test is called
    // later.
    VpnController.onChange = null
  }

  /** Connects from the console with consent given; returns the service with the tunnel up. */
  private fun connect(): DrariviaVpnService {
    bridge.connect()
    assertEquals(VpnController.Tunnel.CONNECTING, VpnController.tunnel)
    // Robolectric only records started services, so the test pops the intent and delivers it to a
    // service it creates.
    val started = shadowOf(app).nextStartedService
    assertEquals(DrariviaVpnService.ACTION_CONNECT, started.action)
    val service = Robolectric.setupService(DrariviaVpnService::class.java)
    assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1))
    await { VpnController.tunnel == VpnController.Tunnel.CONNECTED }
    return service
  }

  @Test
  fun launchLoadsTheConsoleWithTheBridge() {
    assertTrue(VpnController.controlUrl!!.startsWith("http://127.0.0.1:"))
    assertEquals(VpnController.controlUrl, shadowOf(webView).lastLoadedUrl)
    assertTrue(webView.settings.javaScriptEnabled)
  }

  @Test
  fun connectPostsTheNotificationAndHandsTheTunToTheCore() {
    val service = connect()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Drarivia 已连接", notification.extras.getString(Notification.EXTRA_TITLE))
    val open = shadowOf(notification.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, open.component!!.className)
    assertSame(tun, ShadowTunFd.detached.last())
  }

  @Test
  fun consentScreenComesFirstWhenNotYetGiven() {
    val consent = Intent("consent")
    // With a consent intent pending, connect must wait for its result and start no service yet.
    ShadowVpnService.setPrepareResult(consent)
    bridge.connect()
    assertNull(shadowOf(app).nextStartedService)
    shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
    assertEquals(DrariviaVpnService.ACTION_CONNECT, shadowOf(app).nextStartedService.action)

    bridge.connect()
    shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null)
    assertNull(shadowOf(app).nextStartedService)
    assertEquals(activity.getString(R.string.vpn_permission_denied), ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun noTunTakesTheCoreDownAndSaysWhy() {
    // establish now returns null, which Android does when the app lacks VPN consent.
    ShadowTunBuilder.tun = null
    bridge.connect()
    val service = Robolectric.setupService(DrariviaVpnService::class.java)
    service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
    await { shadowOf(service).isStoppedBySelf }
    assertEquals(VpnController.Tunnel.IDLE, VpnController.tunnel)
    assertEquals("未获得 VPN 授权", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun disconnectClosesTheTunAndStops() {
    val service = connect()
    bridge.disconnect()
    val stop = shadowOf(app).nextStartedService
    // The stop request asks not to be restarted, unlike connect's START_STICKY.
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 2))
    assertFalse(tun.fileDescriptor.valid())
    assertTrue(shadowOf(service).notificationShouldRemoved)
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertEquals(VpnController.Tunnel.IDLE, VpnController.tunnel)
  }

  @Test
  fun disconnectWhileTheCoreConnectsLeavesNoTunnel() {
    bridge.connect()
    val service = Robolectric.setupService(DrariviaVpnService::class.java)
    // Holding the core's lock keeps the service's thread inside Mobile.connect.
    synchronized(Mobile) {
      service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
      // Waiting until the start thread exists makes sure disconnect arrives while that thread is
      // blocked, not before it begins.
      await { startRunning() }
      bridge.disconnect()
      service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    }
    // Once the lock is released, the blocked start must see the disconnect and leave no tunnel and
    // a closed tun.
    awaitStarts()
    assertEquals(VpnController.Tunnel.IDLE, VpnController.tunnel)
    assertFalse(tun.fileDescriptor.valid())
  }

  @Test
  fun connectTwiceWhileTheCoreConnectsBuildsOneTun() {
    bridge.connect()
    val start = shadowOf(app).nextStartedService
    val service = Robolectric.setupService(DrariviaVpnService::class.java)
    // The counter is shared across tests, so only its increase is checked.
    val established = ShadowTunBuilder.established
    synchronized(Mobile) {
      service.onStartCommand(start, 0, 1)
      await { startRunning() }
      // The same start intent arrives again while the first start is still blocked in the core.
      service.onStartCommand(start, 0, 2)
    }
    awaitStarts()
    assertEquals(VpnController.Tunnel.CONNECTED, VpnController.tunnel)
    assertEquals(established + 1, ShadowTunBuilder.established)
  }

  @Test
  fun openUrlOpensOnlyWebLinks() {
    bridge.openUrl("https://example.org/help")
    val view = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals("https://example.org/help", view.dataString)

    bridge.openUrl("file:///etc/hosts")
    assertNull(shadowOf(app).nextStartedActivity)

    // With this set, starting an activity that nothing handles throws ActivityNotFoundException,
    // and the bridge then toasts the URL instead.
    shadowOf(app).checkActivities(true)
    bridge.openUrl("http://example.org/")
    assertEquals("http://example.org/", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun stickyRestartReconnectsAndDestroyStops() {
    val controller = Robolectric.buildService(DrariviaVpnService::class.java).create()
    // A null intent with START_FLAG_RETRY is how the system restarts a sticky service, which must
    // then reconnect on its own.
    assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, Service.START_FLAG_RETRY, 1))
    await { VpnController.tunnel == VpnController.Tunnel.CONNECTED }
    // Destroying the service must take the tunnel down and close the tun.
    controller.destroy()
    idle()
    assertEquals(VpnController.Tunnel.IDLE, VpnController.tunnel)
    assertFalse(tun.fileDescriptor.valid())
  }
}
