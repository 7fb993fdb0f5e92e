/*
 * Hosts a WebView that shows the daemon's control page and exposes connect, disconnect and openUrl
 * to its script as DrariviaNative. onCreate starts the daemon through VpnController and registers
 * render as the state callback, so URL and error changes reach the screen. A connect from the page
 * asks for notification permission on Android 13 and later, then for VPN consent, and only then
 * calls VpnController.connect.
 */
package com.drarivia.vpn

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.drarivia.vpn.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

  private lateinit var binding: ActivityMainBinding
  /**
   * Remembers the last URL loaded, so render does not reload the page on every tunnel state
   * change.
   */
  private var loadedUrl: String? = null

  // VPN 授权：系统返回 RESULT_OK 后再真正连接
  private val vpnPrepare =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      if (result.resultCode == RESULT_OK) {
        VpnController.connect(this)
      } else {
        Toast.makeText(this, R.string.vpn_permission_denied, Toast.LENGTH_SHORT).show()
      }
    }

  // 通知权限（仅提示用，拒了也照常用）
  private val notifPermission =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityMainBinding.inflate(layoutInflater)
    setContentView(binding.root)

    binding.webView.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
    }
    // A plain WebViewClient keeps link navigation inside the WebView instead of opening a browser.
    binding.webView.webViewClient = WebViewClient()
    binding.webView.addJavascriptInterface(WebBridge(), "DrariviaNative")

    // Each onCreate replaces the callback, so only the newest activity gets updates; onDestroy
    // clears it again.
    VpnController.onChange = { render() }
    // On failure this leaves controlUrl null and sets lastError, which the render call below shows
    // as a toast.
    VpnController.ensureDaemon(this)
    render()
  }

  override fun onDestroy() {
    VpnController.onChange = null
    super.onDestroy()
  }

  private fun startVpn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      // launch does not wait for the answer, so the VPN consent request below follows at once.
      notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // prepare returns null when consent is already given, and then the tunnel connects directly.
    val intent = VpnService.prepare(this)
    if (intent != null) vpnPrepare.launch(intent) else VpnController.connect(this)
  }

  /** 刷新 WebView + 显示错误 */
  fun render() {
    val url = VpnController.controlUrl
    if (url != null && url != loadedUrl) {
      binding.webView.loadUrl(url)
      loadedUrl = url
    }
    VpnController.lastError?.let {
      // Cleared before the toast, so each error is shown once.
      VpnController.lastError = null
      Toast.makeText(this, it, Toast.LENGTH_LONG).show()
    }
  }

  /** 暴露给 WebView 的原生桥（JS 中名为 DrariviaNative） */
  inner class WebBridge {
    @JavascriptInterface
    fun connect() {
      // Bridge methods are called off the main thread, so UI work is posted with runOnUiThread.
      runOnUiThread { startVpn() }
    }

    @JavascriptInterface
    fun disconnect() {
      runOnUiThread { VpnController.disconnect(this@MainActivity) }
    }

    @JavascriptInterface
    fun openUrl(url: String) {
      val uri = Uri.parse(url)
      // Only http and https are opened; the check is case-sensitive, and a string with no scheme
      // gives null and is dropped.
      if (uri.scheme != "https" && uri.scheme != "http") return
      runOnUiThread {
        try {
          startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
          // With no app to open the link, the URL is shown as text instead.
          Toast.makeText(this@MainActivity, url, Toast.LENGTH_LONG).show()
        }
      }
    }
  }
}
