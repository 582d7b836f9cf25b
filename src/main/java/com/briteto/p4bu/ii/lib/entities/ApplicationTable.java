/*
 * Holds one pool app as the server lists it, with the server's field names kept as they are. Id,
 * PackageName and PackageLabel start as empty strings, so an entry without them reads as empty,
 * not null; every other field starts at null or zero until it is set.
 */
package com.briteto.p4bu.ii.lib.entities;

/**
 * An app of the application pool (the store), as the server lists it.
 */
public class ApplicationTable {
    public String Id = "";
    public String PackageName = "";
    public String PackageLabel = "";
    public String Channel;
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
    public String FileMd5;

    /**
     * Getters cover Channel onward only; Id, PackageName and PackageLabel are read through their
     * public fields.
     */
    public String getChannel() { return Channel; }
    public String getVersionName() { return VersionName; }
    public long getVersionCode() { return VersionCode; }
    public long getPackageSize() { return PackageSize; }
    public String getPackageIcon() { return PackageIcon; }
    public double getStar() { return Star; }
    public String getTags() { return Tags; }
    public long getBaseDownloadQuantity() { return BaseDownloadQuantity; }
    public long getRealDownloadQuantity() { return RealDownloadQuantity; }
    public String getDownloadUrl() { return DownloadUrl; }
    public String getScreenshots() { return Screenshots; }
    public String getUpdateLog() { return UpdateLog; }
    public String getDescribe() { return Describe; }
    public String getFileMd5() { return FileMd5; }
}
