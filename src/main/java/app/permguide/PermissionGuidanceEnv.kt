package app.permguide

import device.DeviceFlags

/** The device the permission guidance runs on, named by its maker. */
object PermissionGuidanceEnv {

    /** "honor", "huawei", "xiaomi", "oppo" or "vivo"; "" for other makers. */
    @JvmStatic
    val hostOtherName: String
        get() = when {
            DeviceFlags.isHonor() -> "honor"
            DeviceFlags.isHuawei() -> "huawei"
            DeviceFlags.isXiaomi() -> "xiaomi"
            DeviceFlags.isOppo() -> "oppo"
            DeviceFlags.isVivo() -> "vivo"
            else -> ""
        }
}
