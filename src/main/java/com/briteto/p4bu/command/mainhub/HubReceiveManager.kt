/*
 * Reacts to hub push messages by launching IO coroutines on a fresh MainScope. These coroutines
 * pull strategy, app pool, website and device status data through StrategySyncManager and the
 * application database, then reapply the strategy locally. Each handler returns to its caller at
 * once. Every Throwable is caught and logged, so no failure reaches the sender. Only the app pool
 * handler keeps state between calls, a timestamp used to throttle refreshes. A device status
 * message always ends in updateDeviceInfo2Service, which uploads device info as JSON and then
 * sends the device id.
 */
package com.briteto.p4bu.command.mainhub

import com.briteto.p4bu.common.oss.OssHelper
import com.briteto.p4bu.common.utils.GsonUtils
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.lib.data.MemoryDb
import com.briteto.p4bu.ii.lib.entities.ChannelOption
import com.briteto.p4bu.ii.lib.entities.DeviceInfoTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.strategy.manager.StrategyManager
import com.briteto.p4bu.strategy.manager.StrategySyncManager
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HubReceiveManager {

    /**
     * Epoch milliseconds of the last full app pool refresh that a path-only message triggered; the
     * starting 0 lets the first such message pass the 20 second check.
     */
    private var lastAppPoolUpdateTime: Long = 0

    companion object {
        /**
         * One shared instance, taken from the holder object, so every caller sees the same
         * lastAppPoolUpdateTime.
         */
        val instance = SingletonHolder.instance
    }

    private object SingletonHolder {
        val instance = HubReceiveManager()
    }

    /**
     * Refreshes only the website settings; like every sync call in this class it passes "command"
     * as the source tag.
     */
    fun receiveOnApplyWebsite(id: String, path: String) {
        MainScope().launch(Dispatchers.IO) {
            try {
                StrategySyncManager.getInstance().updateWebsite("command")
            } catch (t: Throwable) {
                LogUtils.e("P4buHubReceiveMngr", "receiveOnApplyWebsite Throwable = $t")
            }
        }
    }

    fun receiveOnAppPool(id: String, path: String, packageName: String) {
        MainScope().launch(Dispatchers.IO) {
            try {
                LogUtils.i(
                    "P4buHubReceiveMngr",
                    "receiveOnAppPool ,id = $id, path = $path,packageName  =$packageName"
                )
                // The throttle applies only when packageName is empty and path is not. For
                // example, a message at t=0 stamps the time; one at t=15000 gives
                // abs(0-15000)=15000 < 20000, so it syncs just the pool setting and stops; one at
                // t=25000 runs the full refresh and re-stamps. abs also catches a clock that has
                // moved backwards.
                if (packageName.isEmpty() && path.isNotEmpty()  ) {
                    // 20秒内最多更新一次
                    if (abs(lastAppPoolUpdateTime - System.currentTimeMillis()) < 20000L) {
                        LogUtils.i("P4buHubReceiveMngr", "receiveOnAppPool， 20秒内最多更新一次 频繁的不更新")
                        StrategySyncManager.getInstance().updateAppPoolSetting("command")
                        return@launch
                    } else {
                        lastAppPoolUpdateTime = System.currentTimeMillis()
                    }
                }

                // Every message that gets past the throttle syncs the pool and its setting, even
                // one whose package later turns out not to belong here.
                StrategySyncManager.getInstance().updateAppPool("command")
                StrategySyncManager.getInstance().updateAppPoolSetting("command")

                // A named package must appear in the free or the control user app pool list before
                // strategy is re-synced; an empty packageName skips this check and always goes on.
                if (packageName.isNotEmpty()) {
                    if (!MemoryDb.getFreeUserAppPoolPackageNames().contains(packageName) &&
                        !MemoryDb.getControlUserAppPoolPackageNames().contains(
                            packageName
                        )
                    ) {
                        LogUtils.e("P4buHubReceiveMngr", "receiveOnAppPool packageName is not my app. 不更新策略")
                        return@launch
                    }
                }

                // The same sync order as receiveOnStrategy: strategy, items, switch, website, then
                // a local refresh tagged "Online".
                StrategySyncManager.getInstance().updateStrategy("command")
                StrategySyncManager.getInstance().updateStrategyItems("command")
                StrategySyncManager.getInstance().updateStrategySwitch("command")
                StrategySyncManager.getInstance().updateWebsite("command")
                StrategyManager.executeStrategy("Online")
            } catch (t: Throwable) {
                LogUtils.e("P4buHubReceiveMngr", "receiveOnAppPool Throwable = $t")
            }
        }
    }


    fun receiveOnStrategy(id: String, path: String) {
        MainScope().launch(Dispatchers.IO) {
            try {
                LogUtils.i("P4buHubReceiveMngr", "receiveOnStrategy ,id = $id, path = $path")

                StrategySyncManager.getInstance().updateStrategy("command")
                StrategySyncManager.getInstance().updateStrategyItems("command")
                StrategySyncManager.getInstance().updateStrategySwitch("command")
                StrategySyncManager.getInstance().updateWebsite("command")
                StrategyManager.executeStrategy("Online")
            } catch (t: Throwable) {
                LogUtils.e("P4buHubReceiveMngr", "receiveOnStrategy Throwable = $t")
            }
        }
    }

    fun receiveOnStrategySetting(id: String, path: String) {
        MainScope().launch(Dispatchers.IO) {
            try {
                LogUtils.i("P4buHubReceiveMngr", "receiveOnStrategySetting ,id = $id, path = $path")
                // Syncs only the base strategy, then runs the setting part of the strategy rather
                // than a full refresh.
                StrategySyncManager.getInstance().updateStrategy("command")
                StrategyManager.doExecuteSettingStrategy("Online")
            } catch (t: Throwable) {
                LogUtils.e("P4buHubReceiveMngr", "receiveOnStrategySetting Throwable = $t")
            }
        }

    }

    fun receiveOnDeviceStatus(path: String) {
        MainScope().launch(Dispatchers.IO) {
            try {
                // Fetches the latest device status and stores it before any switch is applied.
                val deviceStatus = P4buApplication.db.downloadDeviceStatus()
                P4buApplication.db.updateDeviceStatus(deviceStatus)

                // With a non-empty path, the switches of the strategy saved for the "current_mode"
                // preference are reapplied; a missing strategy passes null switches on.
                if (path.isNotEmpty()) {
                    val modeName = PrefsHelper.getInstance().getString("current_mode")
                    val strategyTable = P4buApplication.db.getStrategy(modeName)
                    P4buApplication.device.switchManager.setSwitches(strategyTable?.switchs)
                }
                // Runs whether or not the switches were reapplied, so device info is re-reported
                // on every status message.
                updateDeviceInfo2Service()
            } catch (t: Throwable) {
                LogUtils.e("P4buHubReceiveMngr", "receiveOnDeviceStatus Throwable = ", t)
            }

        }
    }

    /**
     * Unlike the other handlers, this runs on the caller's thread with no coroutine: it replaces
     * Option on the stored index and writes the index back.
     */
    fun receiveOnOption(option: ChannelOption) {
        try {
            val index = P4buApplication.db.getIndex()
            index.Option = option
            P4buApplication.db.updateIndex(index)
        } catch (t: Throwable) {
            LogUtils.e("P4buHubReceiveMngr", "receiveOnOption Throwable = ", t)
        }
    }

    /**
     * 更新设备信息
     */
    fun updateDeviceInfo2Service() {
        MainScope().launch(Dispatchers.IO) {
            try {
                var deviceInfoTable = DeviceInfoTable.fetchDeviceInfo()
                P4buApplication.db.updateDeviceInfo(deviceInfoTable)

                // When the index has no upload path, falls back to "device-infos/<DeviceId>.json"
                // built from the stored device id.
                var pathDeviceInfo = P4buApplication.db.getIndex().PathDeviceInfo
                if (pathDeviceInfo.isEmpty()) {
                    pathDeviceInfo =
                        "device-infos/" + P4buApplication.db.getIndex().DeviceId + ".json"
                }
                LogUtils.v(
                    "P4buHubReceiveMngr",
                    "updateDeviceInfo2Service PathDeviceInfo = $pathDeviceInfo deviceInfoTable = ${GsonUtils.jsonCreate(deviceInfoTable)}"
                );
                val json = GsonUtils.jsonCreate(deviceInfoTable)
                OssHelper.uploadJson(pathDeviceInfo, json)
                // Suspends the coroutine without blocking a thread, so the device id is sent three
                // seconds after the upload call returns.
                delay(3000)
                MainHubSender.getInstance().sendDeviceId(P4buApplication.db.getIndex().DeviceId)

                LogUtils.d("P4buHubReceiveMngr", "update device info success.")
            } catch (t: Throwable) {
                LogUtils.e("P4buHubReceiveMngr", "updateDeviceInfo2Service Throwable = $t")
            }
        }
    }


}
