package battery

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.briteto.p4bu.ii.lib.utils.LogUtils

/**
 * The battery state the accessibility checks read.
 */
object BatteryAccessibility {

    @JvmField
    val recorder = Recorder()

    class Recorder {
        /** The battery level in percent from the last battery broadcast; -1 when unknown. */
        fun getLevel(): Int {
            val battery: Intent = LogUtils.context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?: return -1
            val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            return if (level < 0 || scale <= 0) -1 else level * 100 / scale
        }
    }
}
