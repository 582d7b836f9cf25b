package com.briteto.p4bu.app.managers;

import com.briteto.p4bu.appsetting.SettingManager;

import logging.LogManager;

/**
 * Built by constructor injection with no null checks; getters return what was passed. Getter names
 * follow the field names, not the types: getDeviceManager returns a PluginsManager and
 * getStrategyManager a SiteRulesManager.
 */
public class ManagerRegistry {
    private final static String TAG = "P4bu" + ManagerRegistry.class.getSimpleName();
    private ApkManager core;
    /**
     * Public as well as exposed by a getter. eventManager and logManager are stored but have no
     * getter here.
     */
    public TimeLockManager timeLockManager;
    private PluginsManager deviceManager;
    private SettingManager appSetting;
    private SiteRulesManager strategyManager;
    private ContextHolder eventManager;
    private SwitchManager switchManager;
    private WidgetManager widgetManager;
    private LogManager logManager;

    /**
     * Parameter order differs from field order: switchManager comes third. All types are distinct,
     * so a mismatched argument fails to compile.
     */
    public ManagerRegistry(ApkManager core, TimeLockManager timeLockManager,
                           SwitchManager switchManager, PluginsManager deviceManager,
                           WidgetManager widgetManager,
                           SettingManager appSetting, SiteRulesManager strategyManager,
                           ContextHolder eventManager, LogManager logManager) {
        this.core = core;
        this.timeLockManager = timeLockManager;
        this.switchManager = switchManager;
        this.deviceManager = deviceManager;
        this.widgetManager = widgetManager;
        this.appSetting = appSetting;
        this.strategyManager = strategyManager;
        this.eventManager = eventManager;
        this.logManager = logManager;
    }

    public ApkManager getCore() {
        return core;
    }

    public TimeLockManager getTimeLockManager() {
        return timeLockManager;
    }

    public PluginsManager getDeviceManager() {
        return deviceManager;
    }

    public SettingManager getAppSetting() {
        return appSetting;
    }

    public SiteRulesManager getStrategyManager() {
        return strategyManager;
    }

    public SwitchManager getSwitchManager() {
        return switchManager;
    }

    public WidgetManager getWidgetManager() {
        return widgetManager;
    }
}
