package com.briteto.p4bu.ii.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The app's web view, placed in the layouts of its web screens. */
class MyWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
