/*
 * Robolectric tests that start MainActivity from its launcher intent and check the WebView it
 * places as the first child of the content view. Each test builds a new activity, so no state
 * carries over between tests. Navigation and error behaviour are driven by calling the shadow's
 * WebViewClient directly with fake requests and one host-lookup error. Other tests check the
 * immersive system UI flags, back handling and lifecycle forwarding through ActivityController
 * steps.
 */
package ru.dalsatra.local

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val target = "https://play-server.example/client/play"
    private val alternate = "https://203.0.113.10.sslip.io/client/play"
    private val immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN

    /** Builds MainActivity from the launcher intent that the manifest registers, as the launcher would. */
    private fun build(): ActivityController<MainActivity> {
        // getLaunchIntentForPackage returns null when the manifest has no launcher entry for this
        // package, so the !! fails the test there rather than building without an intent.
        val intent = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("ru.dalsatra.local")!!
        return Robolectric.buildActivity(MainActivity::class.java, intent)
    }

    /**
     * Relies on the WebView being child 0 of android.R.id.content; any other layout fails the cast
     * and so the test.
     */
    private fun web(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * Only the URL and main-frame flag vary; every fake request is a GET with no redirect, gesture
     * or headers.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * One shared host-lookup error is reused by both error tests, so only the failing URL and
     * frame decide the outcome.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "host lookup"
    }

    @Test
    fun launchesFromLauncherIntent() {
        val web = web(build().setup().get())
        assertEquals(target, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun navigationStaysOnTheGameHosts() {
        val web = web(build().setup().get())
        val client = shadowOf(web).webViewClient
        // Returning false keeps loading in the WebView: the target host, its www subdomain and the
        // alternate URL with a query all stay in the app.
        for (url in listOf("https://play-server.example/a", "https://www.play-server.example/b", "$alternate?x=1")) {
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url)))
        }
        // Returning true hands the URL off: a foreign host, plain http on the game host, and a
        // host that merely starts with the game host's name, so the match must cover the whole
        // host and the scheme.
        for (url in listOf("https://other.example/", "http://play-server.example/", "https://play-server.example.other.example/")) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url)))
        }
    }

    @Test
    fun mainFrameErrorOnPrimaryFallsBackToAlternate() {
        val web = web(build().setup().get())
        val client = shadowOf(web).webViewClient
        // A subresource error (mainFrame false) must leave the page alone: the last URL stays the
        // target and no HTML is loaded.
        client.onReceivedError(web, request("$target/app.js", mainFrame = false), error)
        assertEquals(target, shadowOf(web).lastLoadedUrl)
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        client.onReceivedError(web, request(target), error)
        assertEquals(alternate, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun errorAfterFallbackShowsRetryPage() {
        val web = web(build().setup().get())
        val client = shadowOf(web).webViewClient
        // The first main-frame error moves to the alternate URL; a second error there loads retry
        // HTML whose base URL and script both point back to the target.
        client.onReceivedError(web, request(target), error)
        client.onReceivedError(web, request(alternate), error)
        val page = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals(target, page.baseUrl)
        assertTrue(page.data.contains("location.href='$target'"))
    }

    @Test
    fun immersiveFlagsComeBackAfterLoadFocusAndResume() {
        val controller = build().setup()
        val activity = controller.get()
        val decor = activity.window.decorView
        val web = web(activity)

        // Flags are cleared before each trigger so the check proves that trigger set them; masking
        // with immersive ignores any other bits.
        decor.systemUiVisibility = 0
        shadowOf(web).webViewClient.onPageFinished(web, target)
        assertEquals(immersive, decor.systemUiVisibility and immersive)

        decor.systemUiVisibility = 0
        activity.onWindowFocusChanged(false)
        // Losing focus must not restore the flags; only regaining it does.
        assertEquals(0, decor.systemUiVisibility and immersive)
        activity.onWindowFocusChanged(true)
        assertEquals(immersive, decor.systemUiVisibility and immersive)

        decor.systemUiVisibility = 0
        controller.pause().resume()
        assertEquals(immersive, decor.systemUiVisibility and immersive)
    }

    @Test
    @Suppress("DEPRECATION")
    fun backGoesThroughWebHistoryFirst() {
        val activity = build().setup().get()
        val web = shadowOf(web(activity))
        // With history, back calls goBack once and the activity stays; without history, the count
        // stays at 1 and the activity finishes.
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lifecycleIsForwardedToWebView() {
        // Stopping after start leaves onResume not yet forwarded, so each later controller step
        // can be checked on its own.
        val controller = build().create().start()
        val web = shadowOf(web(controller.get()))
        assertFalse(web.wasOnResumeCalled())
        controller.resume()
        assertTrue(web.wasOnResumeCalled())
        assertFalse(web.wasOnPauseCalled())
        controller.pause()
        assertTrue(web.wasOnPauseCalled())
        assertFalse(web.wasDestroyCalled())
        controller.stop().destroy()
        assertTrue(web.wasDestroyCalled())
    }
}
