/*
 * Inflates activity_main, whose root must itself be a WebView or the cast fails, and exposes that
 * one view as both root and webView.
 */
package com.drarivia.vpn.databinding

import android.view.LayoutInflater
import android.webkit.WebView

import com.drarivia.vpn.R

/** activity_main 的视图绑定（即 view binding 会为该布局生成的类）。 */
class ActivityMainBinding private constructor(val root: WebView) {

  val webView: WebView = root.findViewById(R.id.webView)

  companion object {
    fun inflate(inflater: LayoutInflater): ActivityMainBinding =
      ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as WebView)
  }
}
