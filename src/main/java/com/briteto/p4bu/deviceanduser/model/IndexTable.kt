/*
 * Holds a device and user's identity and token, storage settings (region, endpoint, bucket,
 * credentials), strategy modes, and path strings and path lists for logs, histories, strategies
 * and app pools. No field is checked. Strings default to empty and lists to empty lists, so
 * readers get empty values rather than null, except Option, which starts as null, and Avatar,
 * which may be set to null.
 */
package com.briteto.p4bu.deviceanduser.model

import androidx.annotation.Keep
import com.briteto.p4bu.ii.lib.entities.ChannelOption
import com.briteto.p4bu.ii.lib.entities.StrategyMode

/**
 * Keep stops code shrinking from removing or renaming the class, so its field names stay as
 * written.
 */
@Keep
class IndexTable {
    /**
     * JvmField exposes this as a plain public field to Java callers, with no getter or setter.
     */
    @JvmField
    var Option: ChannelOption? = null
    var TimeMillis: Long = 0
    var inDeviceIndex: Boolean = false

    @JvmField
    var DeviceId: String= ""
    @JvmField
    var UserId: String = ""
    var Name: String = ""
    var Avatar: String? = ""
    var UserName: String = ""
    var IsGuardBind: Boolean = true

    @JvmField
    var UserToken: String = ""
    var Region: String = ""
    var Endpoint: String = ""
    var Bucket: String = ""
    var SecurityToken: String = ""
    var AccessKeyId: String = ""
    var AccessKeySecret: String = ""

    var Modes: List<StrategyMode> = ArrayList()
    @JvmField
    var PathDeviceLog: String = ""
    @JvmField
    var PathDeviceInfo: String = ""
    @JvmField
    var PathUserApp: String = ""
    @JvmField
    var PathStrategys: MutableList<String> = ArrayList()
    var PathStrategysSetting: MutableList<String> = ArrayList()
    @JvmField
    var PathAppPools: MutableList<String> = ArrayList()
    @JvmField
    var PathDeviceUserInfo: String = ""
    @JvmField
    var PathApplyApplication: String = ""
    @JvmField
    var PathApplyWebsite: String = ""
    var HubGroups: Array<String> = arrayOf()
    var PathAppUseHistory: String = ""
    var PathLocationHistory: String = ""
    var PathKeyframeHistory: String = ""
    @JvmField
    var PathDeviceStatus: String = ""
    var PathScreenshot: String = ""
    var PathPositionHistory: String = ""
    var PathBrowseHistory: String = ""
    var PathHeartHistory: String = ""
    var PathInstallHistory: String = ""
    var PathApprovedWebsite: String = ""
    var PathFilesHistory: String = ""
    var PathFilesUploadHistory: String = ""
    var PathUseLog: String = ""

    var CardNo: String = ""
    var Channel: String= ""
}
