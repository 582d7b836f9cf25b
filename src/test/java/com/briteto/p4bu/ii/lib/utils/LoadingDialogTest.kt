/*
 * Checks that LoadingDialog.getInstance hands out one shared dialog while it is open, and a new
 * one after it is dismissed. It also checks that a dialog made for an activity that has since been
 * destroyed is not reused for the next activity.
 */
package com.briteto.p4bu.ii.lib.utils

import android.app.Activity
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoadingDialogTest {

    @Test
    fun oneSharedDialogUntilDismissed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = LoadingDialog.getInstance(activity)!!
        dialog.show()
        // A second request while the dialog is showing returns the same object.
        assertSame(dialog, LoadingDialog.getInstance(activity))
        assertTrue(dialog.isShowing)

        // The back key does not close it, so only an explicit dismiss() ends the loading state.
        ShadowDialog.getLatestDialog().onBackPressed()
        assertTrue(dialog.isShowing)

        dialog.dismiss()
        // Dismissing drops the shared instance, so the next call builds a fresh dialog.
        assertNotSame(dialog, LoadingDialog.getInstance(activity))
    }

    @Test
    fun aFinishedActivitysDialogIsNotHandedToTheNextScreen() {
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val stale = LoadingDialog.getInstance(first.get())!!
        first.get().finish()
        // finish() and then destroy() end the first activity while its dialog was never shown or
        // dismissed.
        first.destroy()

        val next = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = LoadingDialog.getInstance(next)!!
        assertNotSame(stale, dialog)
        dialog.show()
        // The new dialog must belong to the live activity, not the destroyed one.
        assertSame(next, dialog.ownerActivity)
        dialog.dismiss()
    }
}
