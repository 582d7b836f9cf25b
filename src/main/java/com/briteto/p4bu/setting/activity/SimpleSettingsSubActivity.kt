package com.briteto.p4bu.setting.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.briteto.p4bu.setting.bean.SettingsBean

/**
 * One settings entry on a screen of its own, named by the SettingsBean in the intent: the entry's
 * page when it has one, else its title.
 */
class SimpleSettingsSubActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent without a known entry has nothing to show.
        val bean = SettingsBean.values().firstOrNull { it.name == intent.getStringExtra(EXTRA_SETTINGS_BEAN) }
        if (bean == null) {
            finish()
            return
        }
        title = bean.title
        val fragment = bean.itemFragment()
        if (fragment == null) {
            setContentView(TextView(this).apply {
                gravity = Gravity.CENTER
                text = bean.title
            })
            return
        }
        val container = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(container)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(container.id, fragment).commitNow()
        }
    }

    companion object {
        const val EXTRA_SETTINGS_BEAN = "settings_bean"

        /** A context that is not an Activity starts the screen in a new task. */
        @JvmStatic
        fun launch(context: Context, bean: SettingsBean) {
            val intent = Intent(context, SimpleSettingsSubActivity::class.java)
                .putExtra(EXTRA_SETTINGS_BEAN, bean.name)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
