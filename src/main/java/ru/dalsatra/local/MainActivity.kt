/*
 * Wraps a single full-screen WebView that loads a remote web client and keeps navigation within a
 * fixed set of hosts. onCreate sets up cookies, service-worker settings and page settings, then
 * loads the primary URL. The WebViewClient watches main-frame errors: it retries once on the
 * alternate URL, and otherwise replaces the page with a local retry screen. Immersive system-UI
 * flags are reapplied after each page load, on focus gain and on resume. Pause, resume and destroy
 * are forwarded to the WebView, and cookies are flushed on pause.
 */
package ru.dalsatra.local

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ServiceWorkerController
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {

    private lateinit var web: WebView

    // основной домен; при ошибке первого загрузим fallback по IP
    private val target = "https://play-server.example/client/play"
    private val alternate = "https://203.0.113.10.sslip.io/client/play"
    /**
     * One-shot flag that is never reset. After the first fallback, every later main-frame error
     * shows the error page, including a failure after pressing retry.
     */
    private var triedAlternate = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        CookieManager.getInstance().setAcceptCookie(true)

        // настройки Service Worker
        try {
            // Any failure here is swallowed so the page setup below still runs, including when the
            // controller is unavailable on older platform versions.
            val swSettings = ServiceWorkerController.getInstance().serviceWorkerWebSettings
            swSettings.cacheMode = WebSettings.LOAD_DEFAULT
            swSettings.allowContentAccess = true
            swSettings.allowFileAccess = true
            swSettings.blockNetworkLoads = false
        } catch (e: Throwable) {
            // ошибки настройки SW игнорируются
        }

        web = WebView(this).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                useWideViewPort = true
                loadWithOverviewMode = true
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                cacheMode = WebSettings.LOAD_DEFAULT
                setGeolocationEnabled(false)
                setSupportMultipleWindows(false)
                javaScriptCanOpenWindowsAutomatically = false
                textZoom = 100
            }
            keepScreenOn = true
            isLongClickable = false           // системное контекст-меню убрано
            isHapticFeedbackEnabled = true
            setOnLongClickListener { true }   // глушим системное меню long-press
            overScrollMode = WebView.OVER_SCROLL_NEVER            // убираем оверскролл-эффект
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                    val u = req.url
                    // Returning true cancels the navigation. A link to any other host is simply
                    // dropped and is not handed to another app.
                    return !(u.scheme == "https" && (u.host == "play-server.example" ||
                             u.host == "www.play-server.example" ||
                             u.host == "203.0.113.10.sslip.io"))
                }
                override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                    // Failed images, scripts and other subresources are ignored. Only a failure of
                    // the top-level document triggers the fallback or the error page.
                    if (!req.isForMainFrame) return
                    // основной домен не открылся — грузим IP-fallback; если и он — показываем сообщение
                    if (!triedAlternate && req.url.toString().startsWith("https://play-server.example")) {
                        triedAlternate = true
                        v.loadUrl(alternate)
                    } else {
                        showError()
                    }
                }
                // Each completed load reapplies the fullscreen flags, in case the page or the
                // system restored the bars.
                override fun onPageFinished(v: WebView, url: String) { hideSystemUi() }
            }
            webChromeClient = WebChromeClient()
            setBackgroundColor(Color.parseColor("#0B0908"))
        }

        hideSystemUi()
        setContentView(web)

        // разрешаем сторонние куки для WebView
        // Third-party cookie acceptance is set per WebView instance, so it can only be set after
        // the view exists.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        web.loadUrl(target)
    }

    private fun showError() {
        val html = "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>" +
            "<body style='margin:0;background:#0B0908;color:#E8C15A;font:600 16px system-ui;display:flex;align-items:center;justify-content:center;height:100vh;text-align:center'>" +
            "<div><div style='font-size:22px;margin-bottom:10px'>Нет связи с сервером</div>" +
            "<div style='color:#BFA887;margin-bottom:22px'>Проверь интернет и попробуй снова</div>" +
            "<button onclick=\"location.href='" + target + "'\" style='background:#E8C15A;color:#2A1C06;border:0;border-radius:12px;padding:14px 26px;font:800 16px system-ui'>Повторить</button></div></body>"
        // Using the primary URL as the base gives the error page that origin. The retry button's
        // navigation passes through shouldOverrideUrlLoading, whose host list allows it.
        web.loadDataWithBaseURL(target, html, "text/html", "utf-8", null)
    }

    private fun hideSystemUi() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
        )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus returns after dialogs or other windows, which may have cleared the flags.
        if (hasFocus) hideSystemUi()
    }

    @Deprecated("legacy back handling")
    override fun onBackPressed() {
        // Back steps through the WebView's own history first and only leaves the activity when
        // there is none.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        web.onPause()
        // Flush writes in-memory cookies to persistent storage, so login state survives if the
        // process is killed while paused.
        CookieManager.getInstance().flush() // сохраняем куки между сессиями
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        hideSystemUi()
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity itself is torn down.
        web.destroy()
        super.onDestroy()
    }
}
