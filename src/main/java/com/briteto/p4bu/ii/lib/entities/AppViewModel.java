package com.briteto.p4bu.ii.lib.entities;

/**
 * What the store page shows for one app: the pool entry, the local version and the state of its
 * buttons and progress.
 */
public class AppViewModel {
    public String Channel;
    public String Id;
    public String PackageName;
    public String PackageLabel;
    public String VersionName;
    public long VersionCode;
    public long PackageSize;
    public String PackageIcon;
    public double Star;
    public String Tags;
    public long BaseDownloadQuantity;
    public long RealDownloadQuantity;
    public String DownloadUrl;
    public String Screenshots;
    public String UpdateLog;
    public String Describe;
    public boolean IsAllowUninstall;
    public boolean IsIconShow;
    public boolean IsShowClearAppUserData;
    public long LocalVersionCode;
    public String LocalVersionName;
    public boolean IsInstalled;
    public boolean IsShowInstall;
    public boolean IsShowUpdate;
    public boolean IsShowUninstall;
    public boolean IsShowOpen;
    public boolean IsShowDisabled;
    public boolean IsShowExecuting;
    public String ExecutingMessage;
    public double ExecutingValue;
}
