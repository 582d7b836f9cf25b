package mode

import com.briteto.p4bu.core.ChannelConfig

/** The device's current mode, as stored under "current_mode". */
object ModeHelper {

    @JvmStatic
    fun isFreeMode(): Boolean = ChannelConfig.isFreeMode()
}
