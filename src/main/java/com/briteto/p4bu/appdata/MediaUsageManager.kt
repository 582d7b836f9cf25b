package com.briteto.p4bu.appdata

import com.briteto.p4bu.appdata.model.MediaUsageItem
import com.briteto.p4bu.common.utils.TimeUtils
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils

/**
 * The stretches of time apps played audio, as the audio monitor reports them, for today's screen time.
 */
object MediaUsageManager {

    private val items = ArrayList<MediaUsageItem>()
    private val playing = HashMap<String, Long>()

    /** [packageName] started playing at [time]; a second start while it plays changes nothing. */
    @JvmStatic
    @Synchronized
    fun onPlaybackStarted(packageName: String, time: Long = System.currentTimeMillis()) {
        playing.putIfAbsent(packageName, time)
    }

    /** [packageName] stopped playing at [time]; the stretch since its start is kept. */
    @JvmStatic
    @Synchronized
    fun onPlaybackStopped(packageName: String, time: Long = System.currentTimeMillis()) {
        val start = playing.remove(packageName) ?: return
        if (time > start) items.add(MediaUsageItem(packageName, start, time))
    }

    /**
     * Today's stretches, including those still playing (up to now), each with its app's label.
     * Stretches that ended before today are dropped.
     */
    @JvmStatic
    @Synchronized
    fun queryMediaUsageItems(): List<MediaUsageItem> {
        val now = System.currentTimeMillis()
        val todayStart = TimeUtils.getInstance().getTodayStartMillis()
        items.removeAll { it.mEndTime <= todayStart }
        val all = items.map { MediaUsageItem(it.mPackageName, it.mStartTime, it.mEndTime) } +
            playing.map { (pkg, start) -> MediaUsageItem(pkg, start, now) }
        all.forEach { it.packageLabel = ApplicationUtils.instance.getAppNamePackageName(it.mPackageName) }
        return all
    }
}
