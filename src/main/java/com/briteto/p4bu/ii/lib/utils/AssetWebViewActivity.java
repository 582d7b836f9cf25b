/*
 * Base activity that serves bundled asset files to a WebView under a local host name and limits
 * every other host to an allow-list. In onCreate it derives that host name from the app version
 * code. startWebView reads the embed, js and store asset folders into an in-memory map, and
 * shouldInterceptRequest answers requests for the local host from that map. The first page load
 * waits until the window has focus and runs only once. If the page is not fully loaded 2.5 seconds
 * later, it is reloaded one time. Network events from SystemEventReceiver toggle a disconnected
 * notice, and callJs runs store functions in the page.
 */
package com.briteto.p4bu.ii.lib.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.briteto.p4bu.appsetting.AppSetting;
import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.ii.lib.utils.tuples.Tuple2;
import com.briteto.p4bu.app.managers.JsBridge;
import com.briteto.p4bu.ii.receivers.SystemEventReceiver;
import com.briteto.p4bu.ii.view.MyWebView;
import com.briteto.p4bu.setting.activity.AdminActivity;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public abstract class AssetWebViewActivity extends Activity {
    private static final String LOGCAT = "P4buLib" + AssetWebViewActivity.class.getSimpleName();
    public static final String JS_MANAGER_NAME = "master";
    protected MyWebView mWebView;
    protected TextView tvTips;
    protected View adminDoor;
    private String assetFolder;
    private String indexPage;
    private boolean cachePages;
    private String jsMngrName;
    private boolean enableDebug;
    private boolean enableJs;
    private boolean enableMixedContent;
    private boolean enableDomStorage;
    private JsBridge jsMngr;
    /**
     * Short form: empty asset folder, JS interface name "briteto", and page caching, JavaScript,
     * mixed content and DOM storage all enabled.
     */
    protected AssetWebViewActivity(boolean enableDebug, String indexPage) {
        init("", indexPage, "briteto", enableDebug, true, true, true, true);
    }
    private void init(String assetFolder, String indexPage, String jsMngrName, boolean enableDebug, boolean cachePages,
                      boolean enableJs, boolean enableMixedContent, boolean enableDomStorage) {
        this.assetFolder = assetFolder;
        this.indexPage = indexPage;
        this.jsMngrName = jsMngrName;
        this.cachePages = cachePages;
        this.enableDebug = enableDebug;
        this.enableJs = enableJs;
        this.enableMixedContent = enableMixedContent;
        this.enableDomStorage = enableDomStorage;
    }
    /**
     * cachePages comes before enableDebug here but after it in init; the values are passed on by
     * name, so each still reaches its own field.
     */
    protected AssetWebViewActivity(String assetFolder, String indexPage, String jsMngrName, boolean cachePages, boolean enableDebug,
                      boolean enableJs, boolean enableMixedContent, boolean enableDomStorage) {
        init(assetFolder, indexPage, jsMngrName, enableDebug, cachePages, enableJs, enableMixedContent, enableDomStorage);
    }
    /**
     * Must be called before onCreate reaches startWebView, because that is when the bridge is
     * registered with the WebView.
     */
    protected void setJsMngr(JsBridge jsMngr) {
        this.jsMngr = jsMngr;
    }
    /**
     * Network events can arrive off the main thread, so the status update is posted to the main
     * handler; the handler always returns false.
     */
    IEventHandler eventHandler = new IEventHandler<Tuple2<Context, Intent>, Throwable>() {
        @Override
        public boolean handleEvent(Tuple2<Context, Intent> v) throws Throwable {
            P4buApplication.mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateStatus();
                }
            });
            return false;
        }
    };
    /**
     * Returns true when the host should be blocked. For example, "api.example.com" with the list
     * ["example.com"] matches by suffix and returns false. An entry "cdn*" has its asterisks
     * removed and is matched as a prefix, so "cdn1.host" also returns false. A null authority or
     * an empty list returns true.
     */
    static public boolean notEndsWithAny(String authority, List<String> strings) {
        if (authority == null) {
            return true;
        }
        for (String one : strings) {
            if (authority.endsWith(one)) {
                return false;
            } else if (one.endsWith("*")) {
                if (authority.startsWith(one.replace("*", ""))) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Asset path such as "js/app.js" mapped to file bytes; it stays null until preloadResource
     * finds a file.
     */
    private Map<String, byte[]> map = null;
    private String domain = null;

    /**
     * The WebView is made visible in both states; only the tips text differs, shown with the
     * disconnected message when offline and hidden when online.
     */
    private void updateStatus() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            LogUtils.d(LOGCAT, "network connected.");
            if (mWebView != null) {
                mWebView.setVisibility(View.VISIBLE);
            }
            if (tvTips != null) {
                tvTips.setVisibility(View.GONE);
            }
        } else {
            LogUtils.d(LOGCAT, "network disconnected.");
            if (mWebView != null) {
                mWebView.setVisibility(View.VISIBLE);
            }
            if (tvTips != null) {
                tvTips.setVisibility(View.VISIBLE);
                tvTips.setText(StringIds.network_disconnected);
            }
        }
    }

    /**
     * Builds a call on the page's store object, so callJs("setUser", "{\"id\":1}") runs
     * store.setUser({"id":1}); args is inserted as-is and must be a valid JavaScript expression.
     * The work is moved to the UI thread, and the WebView's result is discarded.
     */
    public void callJs(String functionName, String args) {
        try {
            this.runOnUiThread(() -> {
                try {
                    if (mWebView != null) {
                        String formatted = String.format("store.%s(%s);", functionName, args);
                        mWebView.evaluateJavascript(formatted, null);
                    } else {
                        LogUtils.w(LOGCAT, "mWebView is null.");
                    }
                } catch (Exception ex) {
                    LogUtils.e(LOGCAT, Util.dumpException(ex));
                }
            });
        } catch (Exception ex) {
            LogUtils.e(LOGCAT, Util.dumpException(ex));
        }
    }

    public WebView getWebView() {
        return mWebView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_asset_web_view);
        mWebView = findViewById(ViewIds.web_view);
        tvTips = findViewById(ViewIds.tv_tips);
        adminDoor = findViewById(ViewIds.admin_door);
        adminDoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdminActivity.startClick("AssetWebViewActivity adminDoor");
            }
        });
        adminDoor.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AdminActivity.start("AssetWebViewActivity adminDoor");
                return false;
            }
        });
        // 本地资源使用的域名, 随版本号变化
        if (domain == null) {
            try {
                int versionCode = getApplicationContext().getPackageManager()
                        .getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
                domain = versionCode+("".equals(assetFolder) ? "" : "."+assetFolder) + ".assets.example";
                LogUtils.d(LOGCAT, "domain=" + domain);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.e(LOGCAT, "getDomainFailed", e);
            }
        }
        // The domain must be set first, because startWebView may load getInitialPageUrl straight
        // away.
        startWebView();
        SystemEventReceiver.networkEvent.addListener(eventHandler);
        updateStatus();
    }

    @Override
    protected void onDestroy() {
        // The timeout is cancelled while mWebView is still set, so the reload cannot fire after
        // the activity is gone.
        cancelInitialLoadTimeout();
        super.onDestroy();
        SystemEventReceiver.networkEvent.removeListener(eventHandler);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the WebView history first and only leaves the activity when there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
            mWebView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
            mWebView.resumeTimers();
        }
        // This is one of three triggers for the first load; whichever first finds the window
        // focused starts it.
        ensureInitialPageLoad("onResume");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // ensureInitialPageLoad does nothing without focus, so gaining focus is what usually
        // starts a load that onCreate or onResume deferred.
        if (hasFocus) {
            ensureInitialPageLoad("onWindowFocusChanged");
        }
    }

    public void preloadResource() {
        final AssetManager assetManager = getApplicationContext().getAssets();
        preloadResource(assetManager, "embed");
        preloadResource(assetManager, "js");
        preloadResource(assetManager, "store");
    }

    /**
     * Walks the asset folder recursively. Names containing a dot are read as files and others are
     * treated as subfolders. A throwable at any level is logged and ends the walk of that folder
     * only.
     */
    private void preloadResource(AssetManager assetManager, String pathChild) {
        try {
            if (pathChild.startsWith("/")) {
                pathChild = pathChild.substring(1);
            }
            LogUtils.v(LOGCAT, "To load:" + pathChild);
            for (String fileOrFolder : assetManager.list(pathChild)) {
                if (fileOrFolder.contains(".")) {
                    // Keys are relative to the assets root, matching the path
                    // shouldInterceptRequest builds from assetFolder plus the URL path.
                    String resourcePathToPut = pathChild + "/" + fileOrFolder;
                    if (resourcePathToPut.startsWith("/")) {
                        resourcePathToPut = resourcePathToPut.substring(1);
                    }
                    if (map == null) {
                        map = new HashMap<>();
                    }
                    LogUtils.v(LOGCAT, "resourcePathToPut:" + resourcePathToPut);
                    try (InputStream in = assetManager.open(resourcePathToPut, AssetManager.ACCESS_BUFFER)) {
                        map.put(resourcePathToPut, IOUtils.toByteArray(in));
                    }
                } else {
                    preloadResource(assetManager, pathChild + "/" + fileOrFolder);
                }
            }
        } catch (Throwable t) {
            LogUtils.e(LOGCAT, "preLoadResourceFailed", t);
        }
    }

    /**
     * Set once and never reset, so the first page is requested at most once per activity instance.
     */
    private boolean initialPageLoadStarted = false;
    private long initialPageLoadElapsed = 0L;

    // 初始页面加载超时后重新加载
    private final Runnable initialLoadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mWebView == null || !initialPageLoadStarted) {
                return;
            }
            // If the page has not reached 100 percent after the delay, loading stops and the same
            // URL is requested again; the runnable is not posted again, so this retry happens
            // once.
            if (mWebView.getProgress() < 100) {
                mWebView.stopLoading();
                mWebView.loadUrl(getInitialPageUrl());
            }
        }
    };

    private void ensureInitialPageLoad(String source) {
        // Skips when there is no view, no window focus, or a load has already started.
        if (mWebView == null || !hasWindowFocus() || initialPageLoadStarted) {
            return;
        }
        initialPageLoadStarted = true;
        initialPageLoadElapsed = SystemClock.elapsedRealtime();
        mWebView.loadUrl(getInitialPageUrl());
        scheduleInitialLoadTimeout();
    }

    private void scheduleInitialLoadTimeout() {
        if (mWebView == null) {
            return;
        }
        // Any pending timeout is removed before posting, so only one is ever queued.
        cancelInitialLoadTimeout();
        mWebView.postDelayed(initialLoadTimeoutRunnable, 2500L);
    }

    private void cancelInitialLoadTimeout() {
        if (mWebView == null) {
            return;
        }
        mWebView.removeCallbacks(initialLoadTimeoutRunnable);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    protected void startWebView() {
        // Assets are read synchronously before the client is installed, so the map is filled
        // before any request can be intercepted.
        this.preloadResource();
        LogUtils.d(LOGCAT, "preloadResourceDone");
        if (enableDebug) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can fire for partial loads, so the timeout is cancelled only once
                // progress has reached 100.
                if (view.getProgress() >= 100) {
                    cancelInitialLoadTimeout();
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                byte[] content = null;
                String resourcePath = "";
                Uri urlRequest = request.getUrl();
                LogUtils.d(LOGCAT, "urlRequest:  Authority = " + urlRequest.getAuthority() + " , " + urlRequest);
                if (domain.equals(urlRequest.getAuthority())) {
                    // For example, with assetFolder "" the URL path "/js/app.js" becomes
                    // "js/app.js", the same key preloadResource stored.
                    resourcePath = assetFolder + urlRequest.getPath();
                    if (resourcePath.charAt(0) == '/') {
                        resourcePath = resourcePath.substring(1);
                    }
                    LogUtils.d(LOGCAT, "resourcePathRequest:" + resourcePath);
                    String contentType;
                    if (resourcePath.endsWith(".js")) {
                        contentType = "application/x-javascript";
                    } else {
                        // For extensions the JDK does not recognize this returns null, and the
                        // response is then built with a null MIME type.
                        contentType = URLConnection.guessContentTypeFromName(resourcePath);
                    }
                    try {
                        // If no asset was ever loaded, map is null and this throws; the catch
                        // below then hands the request to the default handling.
                        content = map.get(resourcePath);
                        if (content == null) {
                            LogUtils.e(LOGCAT, resourcePath + "; map.get(resourcePath = null");
                            return super.shouldInterceptRequest(view, request);
                        } else {
                            Map<String, String> header = new HashMap<>();
                            if (cachePages) {
                                // A far-future expiry lets the WebView cache assets when
                                // cachePages is true; a past date makes them stale immediately.
                                header.put("expires", "Sat, 08 May 2032 21:28:58 GMT");
                            } else {
                                header.put("expires", "Sat, 08 Jan 2000 21:28:58 GMT");
                            }
                            WebResourceResponse response = new WebResourceResponse(contentType,
                                    "UTF-8", 200, "OK", header, new ByteArrayInputStream(content));
                            LogUtils.d(LOGCAT, "responseWithAsset:" + resourcePath + " " + contentType);
                            return response;
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOGCAT, resourcePath + " Failed", e);
                        return super.shouldInterceptRequest(view, request);
                    }
                } else {
                    final List<String> allowlist = AppSetting.P4buWebAllowAuthoritySetting.instance.valueStringList();
                    if (notEndsWithAny(urlRequest.getAuthority(), allowlist)) {
                        LogUtils.e(LOGCAT, "urlRequest 不允许加载的URL : " + urlRequest.getAuthority());
                        // A blocked host receives an empty text/plain response with no body
                        // instead of going to the network.
                        return new WebResourceResponse("text/plain", "UTF-8", null);
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        if (enableJs) {
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Any existing interface with the same name is removed first, so repeated calls to
            // startWebView do not register it twice.
            mWebView.removeJavascriptInterface(jsMngrName);
            mWebView.addJavascriptInterface(jsMngr, jsMngrName);
        }
        if (enableMixedContent) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (enableDomStorage) {
            webSettings.setDomStorageEnabled(true);
        }
        ensureInitialPageLoad("startWebView");
    }

    private String getInitialPageUrl() {
        return "http://" + domain + "/" + indexPage;
    }
}
