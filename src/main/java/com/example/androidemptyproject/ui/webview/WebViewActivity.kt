/*
 * Shows a single URL passed in the intent, under a toolbar title from the same intent, with a
 * progress bar while pages load. The WebViewClient shows the bar when a page starts and hides it
 * when it finishes. The WebChromeClient fills the bar and also hides it at 100, whichever comes
 * first. Both back routes, the toolbar arrow and the system back, go through one dispatcher
 * callback that walks the page history before closing the screen.
 */
package com.example.androidemptyproject.ui.webview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.google.android.material.appbar.MaterialToolbar

/**
 * 网页页：协议、隐私政策等。返回键先在网页历史里后退，退到底再关闭页面。
 */
class WebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        webView = findViewById(R.id.web_view)
        progressBar = findViewById(R.id.progress_bar)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        // A missing or blank title falls back to the generic one.
        toolbar.title = intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() }
            ?: getString(R.string.webview_default_title)
        // The toolbar arrow goes through the dispatcher, so it uses the same history-aware
        // callback as the system back.
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
                // This can hide the bar before onPageFinished does; either order leaves it GONE.
                if (newProgress >= 100) progressBar.visibility = View.GONE
            }
        }

        // The callback is bound to this activity's lifecycle and is always enabled, so it takes
        // every back press while the screen is shown.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        webView.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"

        /**
         * This starts the screen from any Context with the URL and title packed under the private
         * extra keys.
         */
        fun start(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
            )
        }
    }
}
