/*
 * Holds app update data: version code, package, OS, per-store links and version numbers, a
 * message, and an update type whose value 1 marks a required update.
 */
package com.briteto.p4bu.deviceanduser.model

class AppCloudModel {
	val Version = ""
	var VersionCode: Long = 0
		private set
	var PackageName: String = ""
	var OS: String = ""
	var Flavor: String = ""
	var UpdateType = 0
		private set
	var UpdateMessage: String = ""
	var IsPopupBox: Boolean = true
	var DownloadUrl: String = ""
	var AppleStoreUrl: String = ""
	var AppleStoreVersion: Long = 0
	var GooglePlayUrl: String = ""
	var GooglePlayVersion: Long = 0
	var HuaweiUrl: String = ""
	var HuaweiVersion: Long = 0
	var HonorUrl: String = ""
	var HonorVersion: Long = 0
	var XiaomiUrl: String = ""
	var XiaomiVersion: Long = 0
	var OppoUrl: String = ""
	var OppoVersion: Long = 0
	var VivoUrl: String = ""
	var VivoVersion: Long = 0

	/**
	 * False with the default UpdateType of 0, and for any value other than 1.
	 */
	val isMustUpdate: Boolean
		get() = UpdateType == 1
}
