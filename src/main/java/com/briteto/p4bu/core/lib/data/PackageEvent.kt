/*
 * Carries a package name together with an action string for that package.
 */
package com.briteto.p4bu.core.lib.data

class PackageEvent(val packageName: String, val action: String)
