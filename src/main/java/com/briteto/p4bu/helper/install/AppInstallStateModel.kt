/*
 * Holds one app's install status in mutable fields with defaults, so each constructor sets only
 * some fields and the rest keep empty strings, NONE and zero progress.
 */
package com.briteto.p4bu.helper.install

import androidx.annotation.Keep

import installstate.AppInstallState

@Keep
class AppInstallStateModel {
    var appName: String = ""
    var packageName: String = ""
    var appInstallState: AppInstallState = AppInstallState.NONE
    var message: String = ""
    var downLoadProgress: Int = 0

    constructor(appName: String, packageName: String, appInstallState: AppInstallState, message: String) {
        this.appName = appName
        this.packageName = packageName
        this.appInstallState = appInstallState
        this.message = message
    }

    /**
     * appName and message stay empty here, and downLoadProgress stays 0 with every constructor.
     */
    constructor(packageName: String, appInstallState: AppInstallState) {
        this.packageName = packageName
        this.appInstallState = appInstallState
    }

    constructor(packageName: String) {
        this.packageName = packageName
        this.appInstallState = AppInstallState.NONE
    }

    constructor()
}
