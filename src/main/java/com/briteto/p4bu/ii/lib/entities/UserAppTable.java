package com.briteto.p4bu.ii.lib.entities;

/**
 * An app the user has in one mode, with the installed version and the install time.
 */
public class UserAppTable {
    public String UserId;
    public String Mode;
    public String ApplicationId;
    public String PackageName;
    public long VersionCode;
    public String LastInstallTime;

    public UserAppTable() {
    }

    public UserAppTable(String UserId, String Mode, String ApplicationId, String PackageName, long VersionCode,
                        String LastInstallTime) {
        this.UserId = UserId;
        this.Mode = Mode;
        this.ApplicationId = ApplicationId;
        this.PackageName = PackageName;
        this.VersionCode = VersionCode;
        this.LastInstallTime = LastInstallTime;
    }
}
