package com.briteto.p4bu.setting.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import com.briteto.p4bu.setting.bean.SettingsBean

/**
 * One settings entry on a screen of its own, named by the SettingsBean in the intent.
 */
class SimpleSettingsSubActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent without a known entry has nothing to show.
        val bean = SettingsBean.values().firstOrNull { it.name == intent.getStringExtra(EXTRA_SETTINGS_BEAN) }
        if (bean == null) {
            finish()
            return
        }
        title = bean.title
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            text = bean.title
        })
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
