/*
 * Shows the device's internal storage totals and a list of scanned entries with their sizes.
 * initView fills the summary, installs an empty adapter and starts scan. scan walks every storage
 * root on a background thread, builds the entry list from the finds and posts it to the main
 * thread. There, show replaces the adapter's rows and the items property.
 */
package com.briteto.p4bu.setting.activity

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import app.resources.LayoutIds
import app.resources.StringIds
import app.storage.StorageScanHelper
import app.ui.util.ResourceUtils
import base.BaseActivity
import com.briteto.p4bu.ii.lib.utils.DeviceUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.setting.bean.StorageFileItem
import com.dhl.filescanner.FileScanner
import resources.R as AppR

/**
 * The storage screen: total and free space, and the largest files and folders of the app's data
 * and of the shared storage, found by a scan when the screen opens.
 */
class StorageManagerActivity : BaseActivity(LayoutIds.activity_storage_manager) {

    private lateinit var adapter: ArrayAdapter<String>

    /** The entries now listed, largest first. */
    var items: List<StorageFileItem> = emptyList()
        private set

    override fun initView() {
        val size = DeviceUtils.getInternalMemorySize()
        // The two values of getInternalMemorySize are formatted into the summary string in that
        // order.
        findViewById<TextView>(AppR.id.storage_summary)!!.text =
            ResourceUtils.getAppStringFormatted(StringIds.storage_summary, size[0], size[1])
        // The adapter is backed by its own mutable list, so clear and addAll in show can change
        // it.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        findViewById<ListView>(AppR.id.storage_list)!!.adapter = adapter
        scan()
    }

    private fun scan() {
        val main = Handler(Looper.getMainLooper())
        Thread {
            val roots = StorageScanHelper.INSTANCE.getStorageRoots()
            val found = ArrayList<FileScanner.FindItem>()
            roots.forEach { found.addAll(FileScanner.scan(it, StorageScanHelper.INSTANCE.getFileExtensions())) }
            @Suppress("UNCHECKED_CAST")
            val tree = StorageScanHelper.INSTANCE.getScannedFiles(roots[0], found) as List<StorageFileItem>
            LogUtils.d(TAG, "scan found=${found.size} entries=${tree.size}")
            // Views are touched only on the main thread, so show is posted there.
            main.post { show(tree) }
        }.start()
    }

    private fun show(tree: List<StorageFileItem>) {
        // A scan that ends after the screen has begun finishing leaves the adapter alone.
        if (isFinishing) return
        items = tree
        adapter.clear()
        adapter.addAll(tree.map { it.path + "  " + Formatter.formatFileSize(this, it.size) })
    }

    companion object {
        private const val TAG = "P4buStorageManager"

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, StorageManagerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
