/*
 * Posted when the recent-apps screen is restricted, so open screens can close themselves.
 */
package com.briteto.p4bu.core.lib.data

class RecentAppsEvent
