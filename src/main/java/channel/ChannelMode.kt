package channel

import android.text.TextUtils
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.ii.lib.utils.PrefsHelper

/**
 * How the app pool is scoped: by a stored real channel or by the device user.
 */
object ChannelMode {

    /**
     * A real channel is stored in prefs. It then overrides the device user's channel (see
     * ChannelConfig.getChannel) and names the pool the device sees.
     */
    @JvmStatic
    fun isRealMode(): Boolean = !TextUtils.isEmpty(PrefsHelper.getInstance().getString("realchannel"))

    /** The open channel sees every app of the pool, whatever channel an app belongs to. */
    @JvmStatic
    fun isAllAppsVisible(): Boolean = ChannelConfig.isOpenChannel

    /** The channel mode is in force while a real channel is stored. */
    @JvmStatic
    fun isActive(): Boolean = isRealMode()
}
