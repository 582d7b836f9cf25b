/*
 * Keeps a screen open until a RecentCleanEvent arrives on the event bus, then finishes. It
 * registers with the bus in initView and unregisters in onDestroy, so it receives events only
 * between those two calls.
 */
package com.briteto.p4bu.ii.activities

import com.briteto.p4bu.ii.lib.utils.EventBusUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.permissionguidance.model.RecentCleanEvent

import app.resources.LayoutIds
import base.BaseActivity

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FakeActivity : BaseActivity(LayoutIds.activity_fake) {

  companion object {}

  override fun onDestroy() {
    super.onDestroy()
    LogUtils.d("FakeActivity", "onDestroy")
    EventBusUtils.unregister(this)
  }

  override fun onPause() {
    super.onPause()
    LogUtils.d("FakeActivity", "onPause")
  }

  override fun onResume() {
    super.onResume()
    LogUtils.d("FakeActivity", "onResume")
  }

  override fun initView() {
    LogUtils.d("FakeActivity", "initView")
    EventBusUtils.register(this)
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEvent(event: RecentCleanEvent) {
    // Any RecentCleanEvent finishes the activity, whatever the event holds.
    finish()
  }
}
