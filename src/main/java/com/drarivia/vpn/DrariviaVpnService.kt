/*
 * Runs the device VPN. An intent with the disconnect action tears the tunnel down; any other
 * intent brings it up on a background thread. That thread first connects the Mobile core, then
 * builds a tun interface that routes all IPv4 traffic and hands its descriptor to the core. The
 * fields tun and starter are shared by that thread and stopTunnel, which clears starter under the
 * instance lock; the thread checks starter under the same lock before keeping the descriptor, so a
 * disconnect during connect closes the new tun. Results go to VpnController, and an ongoing
 * notification keeps the service in the foreground meanwhile.
 */
package com.drarivia.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import com.drarivia.mobile.Mobile

class DrariviaVpnService : VpnService() {

  private var tun: ParcelFileDescriptor? = null
  // The thread bringing the tunnel up; stopTunnel clears it, which calls that start off.
  @Volatile private var starter: Thread? = null

  /**
   * A null intent, as on a system restart after START_STICKY, falls to the else branch and starts
   * the tunnel again.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_DISCONNECT -> {
        stopTunnel()
        stopSelf()
        return START_NOT_STICKY
      }
      else -> startTunnel()
    }
    return START_STICKY
  }

  private fun startTunnel() {
    // Blocks a second start while one is running or already up; starter is set at the end of this
    // method, before the thread runs.
    if (tun != null || starter != null) return
    // Comes before the background work because VpnController.connect uses startForegroundService,
    // which expects startForeground promptly.
    startForegroundNotification()

    // 在后台线程中先连接核心，再建立 tun 并交给核心
    Thread {
      try {
        Mobile.connect()
      } catch (e: Exception) {
        Log.e(TAG, "core connect failed", e)
        // VpnController.onError stores the message and sets the tunnel to IDLE; stopSelf then
        // leads to onDestroy, which runs stopTunnel and clears starter.
        VpnController.onError(e.message ?: "连接失败")
        stopForegroundCompat()
        stopSelf()
        return@Thread
      }
      try {
        val builder = Builder()
          .setSession(getString(R.string.app_name))
          .setMtu(TUN_MTU)
          .addAddress(TUN_ADDR, 24)
          .addDnsServer(TUN_DNS)
          .addRoute("0.0.0.0", 0)
          .apply {
            // 排除本应用自身的流量
            try {
              addDisallowedApplication(packageName)
            } catch (e: Exception) {
              Log.w(TAG, "addDisallowedApplication: $e")
            }
          }
        // establish returns null when the app has no VPN consent from VpnService.prepare.
        val fd = builder.establish()
        if (fd == null) {
          // 无 VPN 授权（establish 为 null）
          Log.e(TAG, "establish() returned null (permission not granted?)")
          // The core is already connected at this point, so it is disconnected before the error is
          // reported.
          try { Mobile.disconnect() } catch (_: Exception) {}
          VpnController.onError("未获得 VPN 授权")
          stopForegroundCompat()
          stopSelf()
          return@Thread
        }
        synchronized(this) {
          // Disconnected while the core was connecting: the tun and the core go down again.
          if (starter !== Thread.currentThread()) {
            fd.close()
            try { Mobile.disconnect() } catch (_: Exception) {}
            return@Thread
          }
          tun = fd
        }
        // 把 tun 描述符交给核心
        Mobile.attachTunFD(fd.detachFd())
        Log.i(TAG, "tunnel attached")
        VpnController.onTunnelUp()
      } catch (e: Exception) {
        Log.e(TAG, "startTunnel failed", e)
        stopTunnel()
        stopSelf()
      }
    }.also { starter = it }.start()
  }

  /**
   * Uses the same instance lock as the block in the start thread, so clearing starter and keeping
   * a new tun cannot interleave.
   */
  @Synchronized
  private fun stopTunnel() {
    // Clearing starter cancels a start in flight and lets a later start past the guard in
    // startTunnel.
    starter = null
    try { Mobile.disconnect() } catch (e: Exception) { Log.w(TAG, "Mobile.disconnect: $e") }
    try { tun?.close() } catch (_: Exception) {}
    tun = null
    stopForegroundCompat()
    VpnController.onTunnelDown()
  }

  override fun onDestroy() {
    stopTunnel()
    super.onDestroy()
  }

  private fun startForegroundNotification() {
    val nm = getSystemService(NotificationManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nm.createNotificationChannel(
        NotificationChannel(
          CHANNEL_ID,
          getString(R.string.vpn_channel_name),
          NotificationManager.IMPORTANCE_LOW
        )
      )
    }
    val open = PendingIntent.getActivity(
      this, 0,
      Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE
    )
    val notif: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(getString(R.string.vpn_notification_title, getString(R.string.app_name)))
      .setContentText(getString(R.string.vpn_notification_text))
      .setSmallIcon(android.R.drawable.ic_lock_lock)
      .setContentIntent(open)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build()
    // On Android 14 and later startForeground needs a service type, here specialUse.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // Android 14+：以 specialUse 类型启动前台服务
      startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
      startForeground(NOTIF_ID, notif)
    }
  }

  private fun stopForegroundCompat() {
    stopForeground(STOP_FOREGROUND_REMOVE)
  }

  companion object {
    /**
     * Only ACTION_DISCONNECT is checked in onStartCommand; this action just falls into the start
     * branch.
     */
    const val ACTION_CONNECT = "com.drarivia.vpn.CONNECT"
    const val ACTION_DISCONNECT = "com.drarivia.vpn.DISCONNECT"
    private const val TAG = "DrariviaVpn"
    private const val CHANNEL_ID = "vpn"
    private const val NOTIF_ID = 1
    private const val TUN_ADDR = "10.111.222.1"
    private const val TUN_DNS = "10.111.222.53"
    private const val TUN_MTU = 1400
  }
}
