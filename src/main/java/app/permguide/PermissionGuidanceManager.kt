package app.permguide

import android.content.Context
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.permissionguidance.bean.PermissionBean
import com.hjq.permissions.OnPermissionCallback

/**
 * The permission the guidance is asking for: [pending] when the user is sent to grant it,
 * [currentPerm] when the app sets it itself, with the caller's callback. [checkResult] reports
 * whether it is now open.
 */
object PermissionGuidanceManager {

    private const val TAG = "P4buPermGuidanceMngr"

    @JvmField
    val instance = this

    var pending: PermissionBean? = null
        private set

    var currentPerm: PermissionBean? = null
        private set

    private var callback: OnPermissionCallback? = null

    fun setPending(bean: PermissionBean) {
        LogUtils.d(TAG, "pending ${bean.name}")
        pending = bean
    }

    fun setCurrentPerm(bean: PermissionBean) {
        LogUtils.d(TAG, "current ${bean.name}")
        currentPerm = bean
    }

    fun setCallback(callback: OnPermissionCallback?) {
        this.callback = callback
    }

    /**
     * Tells the callback whether the permission asked for (the current one, else the pending one)
     * is open now. An open one ends the request; a closed one stays asked for.
     */
    fun checkResult(context: Context) {
        val bean = currentPerm ?: pending ?: return
        val open = bean.isOpenState(context)
        LogUtils.d(TAG, "checkResult ${bean.name} open=$open")
        val cb = callback
        if (open) {
            currentPerm = null
            pending = null
            callback = null
            cb?.onGranted(mutableListOf(bean.name), true)
        } else {
            cb?.onDenied(mutableListOf(bean.name), false)
        }
    }
}
