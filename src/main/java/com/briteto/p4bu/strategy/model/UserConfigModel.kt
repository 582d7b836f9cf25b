/*
 * Carries user and device state from the server, with several table lists kept as JSON strings.
 * Each list property parses its string again through GsonUtil on every read, so callers that need
 * a list more than once should keep the result. Writing the string field is the only way to change
 * a list.
 */
package com.briteto.p4bu.strategy.model

import com.briteto.p4bu.common.utils.GsonUtil
import com.briteto.p4bu.ii.lib.entities.ApplicationTable
import com.briteto.p4bu.ii.lib.entities.ApplyApplicationTable
import com.briteto.p4bu.ii.lib.entities.ApplyWebsiteTable
import com.briteto.p4bu.ii.lib.entities.SettingStrategyTable
import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.entities.UserAppTable

/**
 *
 * 服务器配置信息
 *
 */
class UserConfigModel() {
    var userId: String = ""

    var deviceStateString: String = ""

    var isHubOnLine: Boolean = false

    var isTimeScreenLock: Boolean = false

    var isScreenLock: Boolean = false

    var isSuspensionOfControl: Boolean = false

    var isSuspendTime: Boolean = false

    var locationInfoString: String = ""

    var controlModel: String = ""

    var keepAppName: String = ""

    var applicationTablesString: String = ""
    /**
     * A change to the returned list is not written back to applicationTablesString.
     */
    val applicationTables:List<ApplicationTable>
        get() = GsonUtil.fromJsonList(applicationTablesString,ApplicationTable::class.java)

    /**
     * The apply lists follow the same pattern, backed by the m-prefixed string fields.
     */
    var mApplyApplicationTablesString: String = ""
    val applyApplicationTables:List<ApplyApplicationTable>
        get() = GsonUtil.fromJsonList(mApplyApplicationTablesString,ApplyApplicationTable::class.java)

    var mApplyWebsiteString: String = ""
    val applyWebsites:List<ApplyWebsiteTable>
        get() = GsonUtil.fromJsonList(mApplyWebsiteString,ApplyWebsiteTable::class.java)

    var browserWebsiteStr:String = ""

    var userAppTablesString: String = ""
    val userAppTables:List<UserAppTable>
        get() = GsonUtil.fromJsonList(userAppTablesString,UserAppTable::class.java)

    var settingsString: String = ""
    val settings:List<SettingStrategyTable>
        get() = GsonUtil.fromJsonList(settingsString,SettingStrategyTable::class.java)

    var strategiesString: String = ""
    val strategies:List<StrategyTable>
        get() = GsonUtil.fromJsonList(strategiesString,StrategyTable::class.java)

}
