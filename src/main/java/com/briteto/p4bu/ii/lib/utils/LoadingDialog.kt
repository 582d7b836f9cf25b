package com.briteto.p4bu.ii.lib.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import app.resources.LayoutIds
import resources.StyleIds

/**
 * Shared, non-cancelable loading dialog with a transparent background.
 */
class LoadingDialog(context: Context) : Dialog(context, StyleIds.loading_dialog) {
    init {
        if (context is Activity) setOwnerActivity(context)
    }

    /**
     * One dialog is shared until it is dismissed or its activity finishes; while it lasts, later
     * calls get it back and the context they pass is not used.
     */
    companion object {
        private var instance: LoadingDialog? = null

        fun getInstance(context: Context): LoadingDialog? {
            if (instance == null || instance!!.ownerActivity?.let { it.isFinishing || it.isDestroyed } == true) instance = LoadingDialog(context)
            return instance
        }
    }


    /**
     * Clearing the shared instance here means the next getInstance builds a fresh dialog for the
     * caller's context.
     */
    override fun dismiss() {
        super.dismiss()
        instance = null
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog cannot be cancelled by the user, and its window is transparent so only the
        // inflated layout shows.
        setCancelable(false)
        setContentView(layoutInflater.inflate(LayoutIds.dialog_loading, null))
        val dialogWindow: Window = window!!
        @SuppressLint("InflateParams") val lp = dialogWindow.attributes
        lp.format = PixelFormat.TRANSPARENT
        dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogWindow.attributes = lp
    }
}
