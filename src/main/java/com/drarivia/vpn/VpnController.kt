/*
 * Holds the control URL, tunnel phase and a pending error for the activity and the service, and
 * turns each change into a main-thread call of onChange. connect and disconnect only send intents
 * to DrariviaVpnService, which reports back through onTunnelUp, onTunnelDown and onError. The
 * tunnel goes CONNECTING on request, CONNECTED once the service attaches, and IDLE on stop or
 * error.
 */
package com.drarivia.vpn

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.drarivia.mobile.Mobile

/**
 * 进程级状态中枢：守护程序控制台地址、VPN 隧道状态、UI 回调。
 * 由 MainActivity 与 DrariviaVpnService 共享。
 */
object VpnController {

  private const val TAG = "VpnController"

  enum class Tunnel { IDLE, CONNECTING, CONNECTED }

  /** 守护程序返回的控制台地址 */
  @Volatile
  var controlUrl: String? = null
    private set

  @Volatile
  var tunnel: Tunnel = Tunnel.IDLE
    private set

  @Volatile
  var lastError: String? = null

  /** UI 注册此回调以刷新；总是从主线程触发 */
  var onChange: (() -> Unit)? = null

  /**
   * Posting to the main looper lets service threads trigger onChange safely; onChange is read when
   * the post runs, so an update after the activity is destroyed is dropped.
   */
  private val main = Handler(Looper.getMainLooper())

  /** 启动内嵌守护程序（幂等），成功后记下控制台地址 */
  fun ensureDaemon(context: Context) {
    // Once the URL is set the daemon is not started again; after a failure it stays null, so a
    // later call retries.
    if (controlUrl != null) return
    try {
      val url = Mobile.startDaemon(context.filesDir.absolutePath)
      Log.i(TAG, "daemon ready: $url")
      controlUrl = url
      notifyChange()
    } catch (e: Exception) {
      Log.e(TAG, "startDaemon failed", e)
      lastError = e.message ?: "守护程序启动失败"
    }
  }

  /** 由 UI 触发：标记为连接中并拉起前台服务 */
  fun connect(context: Context) {
    update(Tunnel.CONNECTING)
    val i = Intent(context, DrariviaVpnService::class.java)
      .setAction(DrariviaVpnService.ACTION_CONNECT)
    // The service calls startForeground in startTunnel, as startForegroundService requires.
    context.startForegroundService(i)
  }

  /** 由 UI 触发：关闭隧道 + 停服务 */
  fun disconnect(context: Context) {
    val i = Intent(context, DrariviaVpnService::class.java)
      .setAction(DrariviaVpnService.ACTION_DISCONNECT)
    context.startService(i)
  }

  // ---- 服务侧回调 ----

  internal fun onTunnelUp() = update(Tunnel.CONNECTED)
  internal fun onTunnelDown() = update(Tunnel.IDLE)
  internal fun onError(msg: String? = null) {
    // A null message keeps any earlier error pending.
    if (msg != null) lastError = msg
    update(Tunnel.IDLE)
  }

  private fun update(t: Tunnel) {
    tunnel = t
    notifyChange()
  }

  private fun notifyChange() {
    main.post { onChange?.invoke() }
  }
}
