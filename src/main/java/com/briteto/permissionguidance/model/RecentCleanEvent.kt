package com.briteto.permissionguidance.model

/** Posted when the recent apps are cleaned; the placeholder screen closes on it. */
class RecentCleanEvent
