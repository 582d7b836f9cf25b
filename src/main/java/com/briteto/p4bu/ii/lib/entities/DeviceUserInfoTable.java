package com.briteto.p4bu.ii.lib.entities;

/**
 * The device user: the same user fields as the index table the server hands out at login.
 */
public class DeviceUserInfoTable {
    public String UserId = "";
    public String UserToken = "";
    public String UserName = "";
    public String CardNo = "";
    public String Channel = "";
    public boolean IsGuardBind;

    public String getUserName() { return UserName; }

    public String getCardNo() { return CardNo; }

    public String getChannel() { return Channel; }

    public boolean getIsGuardBind() { return IsGuardBind; }
}
