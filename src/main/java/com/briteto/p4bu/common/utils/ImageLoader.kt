package com.briteto.p4bu.common.utils

import android.graphics.BitmapFactory
import android.widget.ImageView

/**
 * Shows an image from a local file path (plain or file://). There is no image-fetching library,
 * so a remote URL, a missing file or no path shows [defaultRes].
 */
object ImageLoader {

    fun load(imageView: ImageView, url: String?, defaultRes: Int) {
        val bitmap = url?.removePrefix("file://")?.let { BitmapFactory.decodeFile(it) }
        if (bitmap != null) imageView.setImageBitmap(bitmap) else imageView.setImageResource(defaultRes)
    }
}
