/*
 * Drives the user-info settings screen: a login/logout button, a notice entry and a family group
 * chat entry. initView makes the fragment the click listener for all three views and registers it
 * with EventBus, and onDestroy unregisters it. The button's label and action both come from the
 * "dat_token" preference. When logged in, a click runs confirmLogout, which goes through a policy
 * check, a network check and dialogs before reaching logout. When logged out, a click opens a
 * login page. onResume and the "msg:login_success" event both call updateLoginButton to refresh
 * the label, and onResume also shows or hides the group chat row.
 */
package com.briteto.p4bu.setting.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.common.base.BaseFragment
import com.briteto.p4bu.common.utils.SystemUtils
import com.briteto.p4bu.common.utils.ToastUtils
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.lib.data.MessageEvent
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.NetworkUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.notice.NoticeActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import app.ui.util.ResourceUtils

/**
 * One onClick handles every clickable view wired in initView, dispatching on the view id.
 */
class UserInfoFragment : BaseFragment(LayoutIds.fragment_user_info),
    View.OnClickListener {

    private val TAG = "UserInfoFragment"

    /**
     * Hands logout to DeviceUserManager with fixed arguments. On success it finishes the host
     * activity, which takes this fragment with it. On failure it only toasts the manager's
     * message, so the user stays on this screen.
     */
    private fun logout() {
        DeviceUserManager.getInstance().logout(
            false,
            -1,
            "手动退出登录。",
            0L,
            object : DeviceUserManager.LoginListener {
                override fun onSuccess(message: String) {
                    // 登出成功后结束宿主页面。
                    _mActivity.finish()
                }

                override fun onFailure(code: Int, message: String) {
                    ToastUtils.show(message)
                }
            }
        )
    }

    /**
     * The checks run in a fixed order. The DoNotLogoutSetting block wins even when offline. Next,
     * a missing network shows only the Wi-Fi dialog and never logs out. Only after both pass does
     * the database token decide between a confirmation dialog and an immediate logout.
     */
    private fun confirmLogout(mContext: Context) {
        if (AppSetting.DoNotLogoutSetting.value) {
            ToastUtils.show(ResourceUtils.getFragmentString(this, StringIds.logout_not_allowed))
            return
        }
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            // A non-empty stored UserToken requires explicit confirmation. An empty one skips the
            // dialog and calls logout directly.
            if (!TextUtils.isEmpty(P4buApplication.db.getIndex().UserToken)) {
                val logoutDialog = AlertDialog.Builder(mContext)
                    .setTitle(StringIds.logout_dialog_title)
                    .setMessage(StringIds.logout_dialog_message)
                    .setPositiveButton(StringIds.logout) { _, _ -> onLogoutConfirmed(this) }
                    .setNegativeButton(StringIds.cancel) { _, _ -> onLogoutCancelled() }
                    .create()
                logoutDialog.show()
            } else {
                logout()
            }
        } else {
            val wifiDialog = AlertDialog.Builder(mContext)
                .setTitle(StringIds.no_network_title)
                .setMessage(StringIds.no_network_message)
                .setPositiveButton(StringIds.go_to_settings) { _, _ -> openWifiSettings(mContext) }
                .setNegativeButton(StringIds.cancel) { _, _ -> onWifiDialogCancelled() }
                .create()
            wifiDialog.show()
        }
    }

    companion object {
        /**
         * Companion code has no fragment instance, so the dialog callback receives the fragment
         * explicitly in order to call its private logout.
         */
        private fun onLogoutConfirmed(fragment: UserInfoFragment) {
            fragment.logout()
        }

        private fun onLogoutCancelled() {
        }

        private fun openWifiSettings(context: Context) {
            // Any exception from starting the settings screen is swallowed, for example
            // ActivityNotFoundException when nothing handles the intent. The dialog then simply
            // closes.
            try {
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                context.startActivity(intent)
            } catch (ignored: Exception) {
            }
        }

        private fun onWifiDialogCancelled() {}
    }

    // 登录按钮的文案与颜色随“已登录/未登录”切换。
    private fun updateLoginButton() {
        // view is null before the layout exists or after it is destroyed. The safe calls turn the
        // whole update into a no-op then.
        val button = view?.findViewById<Button?>(ViewIds.button_login)
        // A non-empty token shows the logout label in red, and an empty one shows the login label
        // in blue.
        val token = PrefsHelper.getInstance().getString("dat_token")
        if (token.isNotEmpty()) {
            button?.text = ResourceUtils.getFragmentString(this, StringIds.logout)
            button?.setTextColor(Color.RED)
        } else {
            button?.text = ResourceUtils.getFragmentString(this, StringIds.login)
            button?.setTextColor(Color.BLUE)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.button_login -> {
                // 按钮随登录态切换语义：
                // - 已登录：执行退出登录流程
                // - 未登录：跳转登录页面
                val token = PrefsHelper.getInstance().getString("dat_token")
                if (token.isNotEmpty()) {
                    confirmLogout(_mActivity)
                } else {
                    // When osClassNotFound is set, the system login page opens and
                    // DeviceUserManager's login flow is skipped.
                    if (P4buApplication.osClassNotFound) {
                        SystemUtils.openLoginPage(_mActivity)
                        return
                    }
                    DeviceUserManager.getInstance().showLogin(
                        -1,
                        "请登录。",
                        "点击管控退出登录"
                    )
                }
            }

            ViewIds.text_notice -> {
                NoticeActivity.show(false)
            }

            ViewIds.text_group_chat -> {
                // 家庭群聊
                try {
                    //1. 用包名新建一个Intent
                    val intent = P4buApplication.context.packageManager.getLaunchIntentForPackage("com.briteto.imessage")
                    //2.跳转
                    if (intent != null) {
                        // The start goes through the application context, not an activity, so a
                        // new task flag is needed to launch it.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        P4buApplication.context.startActivity(intent)
                    }
                } catch (e: Exception) {
                    ToastUtils.show("请在应用市场安装【家庭群聊】")
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the register call in initView. Without it, EventBus would keep a
        // reference to the destroyed fragment and keep delivering events to it.
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN thread mode makes updateLoginButton touch views on the UI thread. "msg:red_flower" and
     * any other id are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(messageEvent: MessageEvent) {
        when (messageEvent.id) {
            "msg:red_flower" -> {
            }

            "msg:login_success" -> {
                updateLoginButton()
            }
        }
    }

    override fun onResume() {
        // Refreshing on every resume picks up a login, logout or app install or uninstall that
        // happened while this screen was hidden.
        super.onResume()
        updateLoginButton()
        if (ApplicationUtils.isPackageInstalled("com.briteto.imessage")) {
            // 安装了i-messge就显示
            val mButtonGroupChat = view?.findViewById<ConstraintLayout?>(ViewIds.layout_group_chat)
            // The whole container row is toggled, while the click listener sits on the
            // text_group_chat view inside it.
            mButtonGroupChat?.visibility = View.VISIBLE
        } else {
            val mButtonGroupChat = view?.findViewById<ConstraintLayout?>(ViewIds.layout_group_chat)
            mButtonGroupChat?.visibility = View.GONE
        }
    }

    override fun initView() {
        // Listeners are set before EventBus registration. If registration throws, the throwable is
        // only logged and the click wiring already done stays in place.
        try {
            val mButtonLogin = view?.findViewById<Button?>(ViewIds.button_login)
            mButtonLogin?.setOnClickListener(this)

            val noticeText = view?.findViewById<TextView?>(ViewIds.text_notice)
            noticeText?.setOnClickListener(this)

            val mButtonGroupChat = view?.findViewById<TextView?>(ViewIds.text_group_chat)
            mButtonGroupChat?.setOnClickListener(this)
            //注册事件
            EventBus.getDefault().register(this)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            LogUtils.e(TAG, "initView throwable = $throwable")
        }
    }
}
