/*
 * Registered once in the application's onCreate, it complements attachBaseContext, which pins only
 * the application context, because each activity carries its own resources. Only onActivityCreated
 * does any work; the other callbacks are no-ops.
 */
package com.briteto.p4bu.core

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Resets the font scale of each created activity to 1.0.
 */
internal class FontScaleLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val currentConfiguration = activity.resources.configuration
        if (currentConfiguration.fontScale == 1.0f) {
            return
        }

        // Changing the fields alone does not refresh the resources; pushing the configuration back
        // makes text measure at 1.0 even when the system scale is, for example, 1.3.
        currentConfiguration.fontScale = 1.0f
        @Suppress("DEPRECATION")
        activity.resources.updateConfiguration(
                currentConfiguration,
                activity.resources.displayMetrics
        )
    }

    override fun onActivityDestroyed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit
}
