package app.rule

import android.content.Context
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Handler
import android.os.Looper
import app.manager.WarnAction
import com.briteto.p4bu.appdata.AppTimeRecord
import com.briteto.p4bu.ii.lib.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Hands the app time-limit checks their apps: the app the accessibility service sees in front,
 * and the apps the audio system reports playing.
 */
object AppLimitMonitor {

    private const val TAG = "P4buAppLimitMonitor"

    private var audioCallback: AudioManager.AudioPlaybackCallback? = null

    /** [packageName] ([activityName]) came to the front: its time counts and its limit is checked. */
    fun onAppInFront(packageName: String, activityName: String?) {
        AppTimeRecord.onForeground(packageName)
        MainScope().launch(Dispatchers.Default) {
            try {
                AppRuleManager.instance.checkAppLimit(packageName, activityName, WarnAction.FApp, true)
            } catch (t: Throwable) {
                LogUtils.e(TAG, "checkAppLimit $packageName failed", t)
            }
        }
    }

    /** [packageName] plays audio: its limit is checked as an audio app. */
    fun onAudioPlaying(packageName: String) {
        MainScope().launch(Dispatchers.Default) {
            try {
                AppRuleManager.instance.checkAudioLimit(packageName, WarnAction.FAudio)
            } catch (t: Throwable) {
                LogUtils.e(TAG, "checkAudioLimit $packageName failed", t)
            }
        }
    }

    /** Starts hearing the audio players; a second call does nothing. */
    fun startAudioMonitor(context: Context) {
        if (audioCallback != null) return
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val callback = object : AudioManager.AudioPlaybackCallback() {
            override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>) {
                playingPackages(context, configs).forEach { onAudioPlaying(it) }
            }
        }
        audioManager.registerAudioPlaybackCallback(callback, Handler(Looper.getMainLooper()))
        audioCallback = callback
        LogUtils.d(TAG, "audio monitor started")
    }

    fun stopAudioMonitor(context: Context) {
        val callback = audioCallback ?: return
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).unregisterAudioPlaybackCallback(callback)
        audioCallback = null
    }

    /**
     * The other apps whose players are playing. The player's uid is read through the system API
     * only a privileged app may call; without it no package is known.
     */
    private fun playingPackages(context: Context, configs: List<AudioPlaybackConfiguration>): Set<String> {
        val packages = LinkedHashSet<String>()
        for (config in configs) {
            try {
                val state = AudioPlaybackConfiguration::class.java.getMethod("getPlayerState").invoke(config) as Int
                if (state != PLAYER_STATE_STARTED) continue
                val uid = AudioPlaybackConfiguration::class.java.getMethod("getClientUid").invoke(config) as Int
                context.packageManager.getPackagesForUid(uid)?.filter { it != context.packageName }?.let { packages.addAll(it) }
            } catch (t: Throwable) {
                LogUtils.w(TAG, "player not readable: $t")
            }
        }
        return packages
    }

    /** AudioPlaybackConfiguration.PLAYER_STATE_STARTED. */
    private const val PLAYER_STATE_STARTED = 2
}
