package com.briteto.p4bu.log.uselog

/** What a device-use log entry is about. */
enum class DeviceUseType {
    ApplicationInit,
    DoExecuteSettingStrategy,
    DoExecuteStrategy,
    Exception,
    MDMSecurityException,
    MemoryAlarmClean,
    MemoryAlarmTip,
    PowerOff,
    PowerOn,
    RecentAppClean,
    StartActivity,
    Update,
    UpdateNoReDownLoad
}
