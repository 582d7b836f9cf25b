/*
 * Checks that FontScaleLifecycleCallbacks, once registered on the application, makes a newly
 * created activity use a font scale of 1.0. The callbacks are registered before the activity is
 * built, so they are in place for its create step.
 */
package com.briteto.p4bu.core

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FontScaleLifecycleCallbacksTest {

    @Test
    fun createdActivityGetsFontScaleOne() {
        // 1.3 differs from the expected 1.0, so a pass shows the callbacks changed the scale and
        // did not just keep a default.
        RuntimeEnvironment.setFontScale(1.3f)
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(FontScaleLifecycleCallbacks())

        val activity = Robolectric.buildActivity(Activity::class.java).create().get()

        assertEquals(1.0f, activity.resources.configuration.fontScale)
    }
}
