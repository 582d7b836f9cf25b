/*
 * Hosts a WebView that serves a bundled web app from the APK's embed asset folder under a host
 * name built from the version code, and limits other hosts on non-general channels. initView wires
 * the admin image, derives that host, reads every embed asset into an in-memory map, then installs
 * a client that answers requests for the host from the map. URLs with other schemes are handed to
 * other apps as browsable intents, after which the activity finishes. Assets are loaded before the
 * client is set, so the map is ready for the first request.
 */
package com.briteto.p4bu.ii.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.text.TextUtils
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.core.net.toUri

import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.common.utils.ToastUtils
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.ii.view.MyWebView
import com.briteto.p4bu.ii.lib.utils.AssetWebViewActivity
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.setting.activity.AdminActivity

import app.resources.LayoutIds
import app.resources.ViewIds
import base.BaseActivity

import org.apache.commons.io.IOUtils

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URLConnection

open class BaseWebViewActivity : BaseActivity(LayoutIds.activity_base_web_view) {
  /**
   * Host whose requests are served from the asset map. It is null until initView sets it, and it
   * stays null if the package lookup fails.
   */
  private var domain: String? = null

  protected var webView: MyWebView? = null
  /**
   * Keys are asset paths without a leading slash, such as embed/index.html, and values are whole
   * file bytes. The map stays null until the first file is stored, so an empty embed folder leaves
   * it null.
   */
  private var resourceMap: MutableMap<String, ByteArray>? = null
  private var imageView: ImageView? = null

  /**
   * Walks the asset tree depth first, recursing into folders and reading files fully into
   * resourceMap. An IOException is caught at the level where it happens, so it abandons only that
   * folder's loop while the caller's loop continues.
   */
  private fun preloadAssets(mgr: AssetManager, filePath: String) {
    try {
      var path = filePath
      // AssetManager paths are relative, so a leading slash is dropped; for example /embed becomes
      // embed.
      if (path.startsWith("/")) {
        path = path.substring(1);
      }
      LogUtils.v("BaseWebViewActivity", "To load:$path")
      val assets = mgr.list(path)
      for (assetsLoad in assets!!.iterator()) {
        // Entries without a dot are treated as folders, so files without an extension are never
        // stored.
        if (!assetsLoad.contains(".")) {
          preloadAssets(mgr, "$path/$assetsLoad")
        } else {
          var resourcePathToPut = "$path/$assetsLoad"
          if (resourcePathToPut.startsWith("/")) {
            resourcePathToPut = resourcePathToPut.substring(1)
          }

          if (resourceMap == null) {
            resourceMap = HashMap()
          }
          LogUtils.v("BaseWebViewActivity", "resourcePathToPut:$resourcePathToPut")
          // The whole file is read into memory, and use closes the stream even if the read throws.
          resourceMap!![resourcePathToPut] = mgr.open(resourcePathToPut, AssetManager.ACCESS_STREAMING).use { IOUtils.toByteArray(it) }
        }
      }
    } catch (e: java.io.IOException) {
      LogUtils.e("BaseWebViewActivity", "preLoadResourceFailed", e)
    }
  }

  companion object {
    private fun onImageClick(view: View) {
        AdminActivity.onEntryClick("BaseWebViewActivity iv")
    }

    /**
     * Returning false leaves the long press unconsumed.
     */
    private fun onImageLongClick(view: View): Boolean {
        AdminActivity.onEntryLongClick("BaseWebViewActivity iv")
        return false
    }
  }

  override fun initView() {
    imageView = findViewById(ViewIds.iv_admin)
    imageView!!.setOnClickListener { onImageClick(it) }
    imageView!!.setOnLongClickListener { onImageLongClick(it) }

    webView = findViewById(ViewIds.web_view)

    // The domain is computed only once, and a value that is already set is kept. For example,
    // version code 42 gives 42.embed.webapp.example.
    if (TextUtils.isEmpty(domain)) {
      try {
        domain = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionCode.toString() + ".embed.webapp.example"
        LogUtils.d("BaseWebViewActivity", "domain=$domain")
      } catch (e: PackageManager.NameNotFoundException) {
        LogUtils.e("BaseWebViewActivity", "getDomainFailed", e)
      }
    }
    loadEmbedAssets()

    webView?.apply {
      webViewClient = object : WebViewClient() {
        // Runs for every resource request. Requests for the embed host are answered from memory.
        // On channels other than the general one, hosts rejected by the allow-list check get an
        // empty text response. Everything else loads normally.
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
          val uri = request.url
          LogUtils.d("BaseWebViewActivity", "urlRequest:  Authority = ${uri.authority} , $uri")
          if (uri.authority == domain) {
            // The URL path is mapped onto the embed asset folder, so /app/main.js becomes
            // embed/app/main.js.
            var resourcePathRequest = "embed" + uri.path
            if (resourcePathRequest[0] == '/') {
              resourcePathRequest = resourcePathRequest.substring(1)
            }
            LogUtils.d("BaseWebViewActivity", "resourcePathRequest:$resourcePathRequest")

            // .js files get an explicit JavaScript type; other types are guessed from the
            // extension and may be null.
            val mimeType: String? = if (resourcePathRequest.endsWith(".js")) {
              "application/x-javascript"
            } else {
              URLConnection.guessContentTypeFromName(resourcePathRequest)
            }

            try {
              val header = HashMap<String, String>()
              // An expires date in the past asks the WebView not to cache these responses.
              header["expires"] = "Sat, 08 Jan 2000 21:28:58 GMT"
              // A path missing from the map gives a null array, and the ByteArrayInputStream
              // constructor then throws. The catch below therefore falls back to the default load,
              // and a null map ends the same way.
              val assetStream = ByteArrayInputStream(resourceMap!![resourcePathRequest])
              val responseWithAsset = WebResourceResponse(
                mimeType, "UTF-8", HttpURLConnection.HTTP_OK, "OK", header, assetStream
              )
              LogUtils.d("BaseWebViewActivity", "responseWithAsset:$resourcePathRequest $mimeType")
              return responseWithAsset
            } catch (e: Exception) {
              LogUtils.e("BaseWebViewActivity", "$resourcePathRequest Failed", e)
              return super.shouldInterceptRequest(view, request)
            }
          }

            // 其它渠道且不在允许列表中的域名显示空页面
          if(!ChannelConfig.isGeneralChannel && AssetWebViewActivity.notEndsWithAny(uri.authority, AppSetting.P4buWebAllowAuthoritySetting.instance.valueStringList()) ){
              LogUtils.e("BaseWebViewActivity", "urlRequest 不允许加载的URL : ${uri.authority}")
              // A response with a null body shows an empty page instead of the requested content.
              return WebResourceResponse("text/plain","UTF-8", null)
          }

          return super.shouldInterceptRequest(view, request)
        }

          /**
           * 处理应用内的特定协议
           */
          override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
              // Any scheme other than http, https, wvjbscheme, yy and file is sent to the system
              // as a browsable view intent, and the activity finishes. Such a URL is always
              // consumed, even when no app can open it and only a toast appears.
              if(!url.startsWith("http://") &&
                  !url.startsWith("https://") &&
                  !url.startsWith("wvjbscheme://") &&
                  !url.startsWith("yy://") &&
                  !url.startsWith("file:///")
              ){
                  try {
                      //尝试通过链接打开页面
                      val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                      intent.addCategory(Intent.CATEGORY_BROWSABLE)
                      // The explicit component and selector are cleared, so resolution relies on
                      // the action, data and browsable category.
                      intent.component = null
                      intent.selector = null
                      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                      startActivity(intent)
                      // finish runs only after startActivity succeeds; if the launch fails, the
                      // page stays open.
                      finish()
                  }catch (e:Exception){
                      e.printStackTrace()
                      //打开失败提示不支持
                      ToastUtils.show("不支持打开")
                  }
                  return true
              }

              return super.shouldOverrideUrlLoading(view, url)
          }

      }
    }

    val settings = webView?.settings
    // enable JS
    settings?.javaScriptEnabled = true
    // enable JS auto open window
    settings?.javaScriptCanOpenWindowsAutomatically = true
    // set mix HTTP / HTTPS
    webView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    // This assignment replaces the compatibility mode set just above, so mixed content is always
    // allowed.
    settings?.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
    settings?.domStorageEnabled = true
  }

  /**
   * Exposes the host to subclasses; it returns null before initView has run.
   */
  protected fun getDomain(): String? {
    return domain
  }

  /**
   * Calling this again rereads every asset into the same map and overwrites entries with equal
   * keys.
   */
  fun loadEmbedAssets() {
    val assets = applicationContext.assets
    preloadAssets(assets, "embed")
  }
}
