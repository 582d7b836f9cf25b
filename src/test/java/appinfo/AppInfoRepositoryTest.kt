/*
 * Checks that an app entry without an id waits for approval, and that an update giving it id 18
 * takes it off the waiting list.
 */
package appinfo

import com.briteto.p4bu.ii.lib.entities.UserAppTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppInfoRepositoryTest {

    @Test
    fun appsSentForApprovalWaitUntilTheAnswerGivesThemAnId() {
        LogUtils.init(RuntimeEnvironment.getApplication())
        val repository = AppInfoRepository.getInstance()
        repository.setUserAppTables(listOf(
            UserAppTable("u", "CONTROL", "", "asked.app", 1, ""),
            UserAppTable("u", "CONTROL", "17", "allowed.app", 1, "")
        ))
        // allowed.app already has id 17, so it is not waiting.
        assertEquals(listOf("asked.app"), repository.getWaitApprovalList().map { it.pkgName })

        // The update names the same package again, this time with an id.
        repository.updateUserApps(listOf(UserAppTable("u", "CONTROL", "18", "asked.app", 1, "")))
        assertEquals(emptyList<String>(), repository.getWaitApprovalList().map { it.pkgName })
    }
}
