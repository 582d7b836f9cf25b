package device

import android.os.Build

/** The device's maker, as the vendor app stores are chosen by it. */
object DeviceFlags {

    private fun maker(vararg names: String): Boolean =
        names.any { Build.MANUFACTURER.equals(it, true) || Build.BRAND.equals(it, true) }

    fun isHuawei(): Boolean = maker("huawei")

    fun isHonor(): Boolean = maker("honor")

    fun isXiaomi(): Boolean = maker("xiaomi", "redmi")

    fun isOppo(): Boolean = maker("oppo", "oneplus", "realme")

    fun isVivo(): Boolean = maker("vivo", "iqoo")
}
