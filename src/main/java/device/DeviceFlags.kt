package device

import android.os.Build
import com.briteto.p4bu.ii.lib.utils.DeviceOwnerUtils
import java.util.Locale

/** The device's maker, read from the build's manufacturer and brand. */
object DeviceFlags {

    private fun maker(): String = Build.MANUFACTURER.lowercase(Locale.ROOT)

    private fun brand(): String = Build.BRAND.lowercase(Locale.ROOT)

    private fun madeBy(vararg names: String): Boolean = names.any { maker().contains(it) || brand().contains(it) }

    @JvmStatic
    fun isHuawei(): Boolean = madeBy("huawei") && !isHonor()

    @JvmStatic
    fun isHonor(): Boolean = madeBy("honor")

    @JvmStatic
    fun isXiaomi(): Boolean = madeBy("xiaomi", "redmi")

    @JvmStatic
    fun isOppo(): Boolean = madeBy("oppo", "realme", "oneplus")

    @JvmStatic
    fun isVivo(): Boolean = madeBy("vivo", "iqoo")

    /** Makers whose pop-up window permission is set on the app's App Info page. */
    @JvmStatic
    fun isAppDetailsDevice(): Boolean = isHuawei() || isHonor()

    /** The app runs as the device owner. */
    @JvmStatic
    fun isDeviceOwnerMode(): Boolean = DeviceOwnerUtils.isDeviceOwner()

    /**
     * ROMs and devices whose display settings the app must not open. No ROM or device is listed in
     * this build, so both answer false.
     */
    @JvmStatic
    fun isDisplayLockedRom(): Boolean = false

    @JvmStatic
    fun isDisplayLockedDevice(): Boolean = false

    /** A device of one of the makers above, whose system the app knows how to drive. */
    @JvmStatic
    fun isEnabled(): Boolean = isHuawei() || isHonor() || isXiaomi() || isOppo() || isVivo()
}
