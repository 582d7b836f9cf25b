/*
 * Checks the request filter that BaseWebViewActivity's WebViewClient applies outside the general
 * channel. Hosts are checked against an allow list read from AppSetting as a JSON array. A refused
 * request gets an empty text/plain response, and an allowed one gets null, so the WebView loads it
 * normally. tearDown restores the static channel flag that the test changes.
 */
package com.briteto.p4bu.ii.activities

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.resources.ViewIds
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.ii.lib.utils.LogUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseWebViewActivityTest {
    /**
     * Captured when the test instance is created, before the test sets the flag.
     */
    private val general = ChannelConfig.isGeneralChannel

    @After
    fun tearDown() {
        ChannelConfig.isGeneralChannel = general
    }

    @Test
    fun offTheGeneralChannelOnlyAllowedHostsLoad() {
        LogUtils.init(RuntimeEnvironment.getApplication())
        ChannelConfig.isGeneralChannel = false
        AppSetting.P4buWebAllowAuthoritySetting.value = "[\"allowed.example\"]"
        val activity = Robolectric.buildActivity(BaseWebViewActivity::class.java).setup().get()
        val webView = activity.requireViewById<WebView>(ViewIds.web_view)
        val client = shadowOf(webView).webViewClient

        // other.example is not listed, so the request is answered with no data.
        val refused = client.shouldInterceptRequest(webView, request("https://other.example/"))!!
        assertEquals("text/plain", refused.mimeType)
        assertNull(refused.data)
        assertNull(client.shouldInterceptRequest(webView, request("https://www.allowed.example/")))
    }

    /**
     * Only getUrl carries test data; the other members return fixed values.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
