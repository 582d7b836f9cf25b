/*
 * Shows the privacy agreement text in a scrolling view built in code, with its title taken from
 * the string resources; no layout file is used.
 */
package com.briteto.p4bu.permissionguidance.activity

import android.app.Activity
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import resources.R

/** The privacy agreement the user accepted, to read again. */
class PrivacyAgreementActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.privacy_agreement_title)
        setContentView(ScrollView(this).apply {
            addView(TextView(this@PrivacyAgreementActivity).apply {
                // Converts 16 dp to pixels; at density 2.0 the padding is 32 px on every side.
                val padding = (16 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
                setText(R.string.privacy_agreement_text)
            })
        })
    }
}
