package com.briteto.p4bu.appmanager.warn

import app.manager.WarnAction

/**
 * One warning of the app manager: the app it is about (empty when none), the activity that was in
 * front, the text shown and what happens once it is closed.
 */
class AppManagerWarnModel(
    val packageName: String,
    val activityName: String?,
    val message: String,
    val action: WarnAction
) {
    constructor(packageName: String, message: String, action: WarnAction) : this(packageName, "", message, action)

    constructor(message: String, action: WarnAction) : this("", "", message, action)

    override fun toString(): String = "AppManagerWarnModel($packageName, $activityName, $message, $action)"
}
