// Stand-in for the VPN core library (com.drarivia.mobile, a native daemon bound for Android), which
// can't be had here. The daemon's console is a small HTTP server on 127.0.0.1 whose page calls the
// app's DrariviaNative bridge; the core keeps its up/down state and owns the tun descriptor it is
// handed. It routes no traffic and dials no server.
package com.drarivia.mobile

import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

object Mobile {

  private var console: ServerSocket? = null
  private var up = false
  private var tun: ParcelFileDescriptor? = null

  /** Starts the console once per process and returns its address. */
  @Synchronized
  fun startDaemon(dataDir: String): String {
    val dir = File(dataDir)
    if (!dir.isDirectory || !dir.canWrite()) throw IOException("data dir not usable: $dataDir")
    val server = console ?: ServerSocket(0, 8, InetAddress.getByName("127.0.0.1")).also {
      console = it
      thread(isDaemon = true, name = "mobile-console") { serve(it) }
    }
    return "http://127.0.0.1:${server.localPort}/"
  }

  @Synchronized
  fun connect() {
    check(console != null) { "core daemon not running" }
    up = true
  }

  @Synchronized
  fun attachTunFD(fd: Int) {
    tun?.close()
    tun = ParcelFileDescriptor.adoptFd(fd)
  }

  @Synchronized
  fun disconnect() {
    up = false
    tun?.close()
    tun = null
  }

  private fun serve(server: ServerSocket) {
    while (true) {
      try {
        server.accept().use { s ->
          val request = s.getInputStream().bufferedReader()
          while (!request.readLine().isNullOrEmpty()) {}
          val body = page().toByteArray()
          s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
            "Content-Length: ${body.size}\r\n\r\n").toByteArray() + body)
        }
      } catch (e: IOException) {
        // One broken request; the console keeps serving.
      }
    }
  }

  private fun page() = """<!DOCTYPE html><html><head><meta charset="utf-8"><title>控制台</title></head><body>
<p>核心：${synchronized(this) { if (up) "已连接" else "未连接" }}</p>
<button onclick="DrariviaNative.connect()">连接</button>
<button onclick="DrariviaNative.disconnect()">断开</button>
</body></html>"""
}
