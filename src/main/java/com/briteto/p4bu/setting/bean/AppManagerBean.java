package com.briteto.p4bu.setting.bean;

import android.graphics.drawable.Drawable;

/**
 * One app in the app manager's lists: its package, label, icon and whether it is a system app.
 */
public class AppManagerBean {
    private String pkgName = "";
    private String label = "";
    public Drawable drawable;
    private boolean system;
    private boolean enableUnInstall;

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean getSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean getEnableUnInstall() {
        return enableUnInstall;
    }

    public void setEnableUnInstall(boolean enableUnInstall) {
        this.enableUnInstall = enableUnInstall;
    }
}
