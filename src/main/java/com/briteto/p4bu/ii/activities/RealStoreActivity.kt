package com.briteto.p4bu.ii.activities

import android.os.Bundle

import com.briteto.p4bu.app.managers.StoreJsInterface
import com.briteto.p4bu.core.lib.data.StoreUpdateModelEvent
import com.briteto.p4bu.core.lib.data.StoreUpdateModelsEvent
import com.briteto.p4bu.ii.lib.entities.AppViewModel
import com.briteto.p4bu.ii.lib.entities.ChannelOption
import com.briteto.p4bu.ii.lib.utils.AssetWebViewActivity
import com.briteto.p4bu.ii.lib.utils.EventBusUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils

import com.google.gson.Gson

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The app store: the embedded store page (assets/store) with the bridge that installs, uninstalls
 * and opens its apps. The page's `store` object receives the app list.
 */
class RealStoreActivity : AssetWebViewActivity(false, "store/index.html") {

    private lateinit var jsInterface: StoreJsInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        jsInterface = StoreJsInterface(this)
        setJsMngr(jsInterface)
        super.onCreate(savedInstanceState)
        EventBusUtils.register(this)
    }

    override fun onDestroy() {
        EventBusUtils.unregister(this)
        jsInterface.onDestroy()
        super.onDestroy()
    }

    /** Closes the store; the page's bridge calls it off the UI thread. */
    fun exitStore() {
        LogUtils.d(TAG, "exitStore")
        runOnUiThread { finish() }
    }

    /** Hands the page the apps to list and the channel's options. */
    fun showApplications(appViewModels: List<AppViewModel>, option: ChannelOption?) {
        callJs("showApplications", gson.toJson(appViewModels) + "," + gson.toJson(option))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: StoreUpdateModelsEvent) {
        showApplications(event.appViewModels, event.option)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: StoreUpdateModelEvent) {
        callJs("updateApplication", gson.toJson(event.appViewModel))
    }

    companion object {
        private const val TAG = "P4buRealStoreActivity"
        private val gson = Gson()
    }
}
