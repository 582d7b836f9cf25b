/*
 * Opens SetPermissionActivity and reads the text of every row in its list. There must be at least
 * one row, and no row may contain a raw PermissionBean enum name. At least one row must start with
 * the Chinese text the test expects.
 */
package com.briteto.p4bu.permissionguidance.activity

import android.view.ViewGroup
import android.widget.TextView
import com.briteto.permissionguidance.bean.PermissionBean
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetPermissionActivityTest {

    @Test
    fun eachRowNamesItsPermissionAsTheUserReadsIt() {
        val activity = Robolectric.buildActivity(SetPermissionActivity::class.java).setup().get()
        // The list is the first child of the first view inside android.R.id.content, and each row
        // in it is a TextView.
        val list = (activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        val rows = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }

        assertTrue(rows.isNotEmpty())
        // Rows must show readable labels, so any enum constant's name inside a row fails the test.
        assertTrue(rows.none { row -> PermissionBean.values().any { row.contains(it.name) } })
        // The rows are used as the failure message, so a failure shows what was shown instead.
        assertTrue(rows.toString(), rows.any { it.startsWith("设为默认桌面：") })
    }
}
