/*
 * Holds one instance of each app-level manager, all supplied at construction, and hands most of
 * them out through getters so other code reaches every manager from one object. No getter or
 * method here creates, replaces or checks a manager.
 */
package com.briteto.p4bu.app.managers;

import com.briteto.p4bu.appsetting.SettingManager;

import logging.LogManager;

/**
 * Built by constructor injection with no null checks; getters return what was passed.
 */
public class ManagerRegistry {
    /**
     * The tag is "P4bu" followed by the simple class name, giving "P4buManagerRegistry".
     */
    private final static String TAG = "P4bu" + ManagerRegistry.class.getSimpleName();
    private ApkManager core;
    /**
     * Public as well as exposed by a getter. contextHolder and logManager are stored but have no
     * getter here.
     */
    public TimeLockManager timeLockManager;
    private PluginsManager pluginsManager;
    private SettingManager appSetting;
    private SiteRulesManager siteRulesManager;
    private ContextHolder contextHolder;
    private SwitchManager switchManager;
    private WidgetManager widgetManager;
    private LogManager logManager;

    /**
     * Each parameter has its own type, so passing arguments in the wrong order fails to compile.
     * The parameter order (switch before plugins, widget before setting) differs from the field
     * order above.
     */
    public ManagerRegistry(ApkManager core, TimeLockManager timeLockManager,
                           SwitchManager switchManager, PluginsManager pluginsManager,
                           WidgetManager widgetManager,
                           SettingManager appSetting, SiteRulesManager siteRulesManager,
                           ContextHolder contextHolder, LogManager logManager) {
        this.core = core;
        this.timeLockManager = timeLockManager;
        this.switchManager = switchManager;
        this.pluginsManager = pluginsManager;
        this.widgetManager = widgetManager;
        this.appSetting = appSetting;
        this.siteRulesManager = siteRulesManager;
        this.contextHolder = contextHolder;
        this.logManager = logManager;
    }

    /**
     * The ApkManager is held under the name core and returned as given.
     */
    public ApkManager getCore() {
        return core;
    }

    public TimeLockManager getTimeLockManager() {
        return timeLockManager;
    }

    public PluginsManager getPluginsManager() {
        return pluginsManager;
    }

    /**
     * The SettingManager is exposed under the name appSetting.
     */
    public SettingManager getAppSetting() {
        return appSetting;
    }

    public SiteRulesManager getSiteRulesManager() {
        return siteRulesManager;
    }

    public SwitchManager getSwitchManager() {
        return switchManager;
    }

    public WidgetManager getWidgetManager() {
        return widgetManager;
    }
}
