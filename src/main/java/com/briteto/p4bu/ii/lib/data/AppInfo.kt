package com.briteto.p4bu.ii.lib.data

/** An installed app's label and version, as ApplicationUtils reads them and AppInfoCache keeps them. */
class AppInfo {
    var packageName: String? = null
    var packageLabel: String = ""
    var versionName: String? = null
    var versionCode: Long = 0
}
