/*
 * Holds process-wide channel and mode flags derived from the stored channel name, plus live checks
 * of device-owner status and the current mode preference. The channel comes from the "realchannel"
 * preference, falling back to the device user's channel, and the static flags compare it against
 * fixed names. Class initialization calls getChannel() many times, so PrefsHelper and
 * DeviceUserManager must be usable before this class is first touched.
 */
package com.briteto.p4bu.core;

import android.text.TextUtils;

import com.briteto.p4bu.deviceanduser.DeviceUserManager;
import com.briteto.p4bu.ii.lib.utils.DeviceOwnerUtils;
import com.briteto.p4bu.ii.lib.utils.PrefsHelper;

/**
 * The channel flags are computed once, at class initialization, from getChannel(). A later change
 * to the stored channel does not update them.
 */
public abstract class ChannelConfig {
    public static boolean enabled = true;
    public static boolean isOverseasEdition = false;
    public static boolean isMtgChannel = getChannel().equals("MTG");
    public static boolean isXywChannel = getChannel().equals("XYW");
    public static boolean isZxjyChannel = getChannel().equals("ZXJY");
    public static boolean isC30Channel = getChannel().equals("C30") || getChannel().equals("XSJ") || getChannel().equals("JC");
    public static boolean isKidsChannel;
    public static boolean isQinghuChannel = getChannel().equals("QINGHU");
    public static boolean isMkwzmChannel = getChannel().equals("MKWZM");
    public static boolean isCustomChannel;
    public static boolean isProfileChannel;
    public static boolean isAdminChannel;
    public static boolean isSchoolChannel;
    public static boolean isPartnerChannel;
    public static boolean isDemoChannel;
    /**
     * && binds tighter than ||, so this is true for the GENERAL or XSJ channel, or for an empty
     * channel when isSupported() holds and at least one listed flag is set. enabled is declared
     * earlier and is already true here, and isSupported() returns true, so an empty channel alone
     * is enough.
     */
    public static boolean isGeneralChannel = isGeneralOrXsjChannel()
            || TextUtils.isEmpty(getChannel()) && isSupported()
            && (enabled || isProfileChannel || isAdminChannel || isSchoolChannel || isPartnerChannel || isDemoChannel);
    public static boolean isLocalTestMode = false;
    public static boolean isTrialMode = false;
    public static boolean isWisdomPadChannel = getChannel().equals("WISDOMPAD");
    public static boolean isEduLauncherChannel = getChannel().equals("EDULAUNCHER");
    public static boolean isOpenChannel = getChannel().equals("OPEN");
    public static boolean isLiteChannel = getChannel().equals("LITE");
    public static boolean isExemptChannel = getChannel().equals("EXEMPT");
    public static boolean isStopAllowedChannel;
    public static boolean isBanOnModeChange;
    public static boolean goHomeOnHomeKey;
    public static boolean keepAppOnRecent;
    /**
     * The ROM hook cache exists only in the ROM build; this is the app build.
     */
    public static boolean supportsRomHook = false;

    /**
     * New apps go to the guardians for approval on the general channel.
     */
    public static boolean isApplyChannel() {
        return isGeneralChannel;
    }

    public static boolean isLiteMode() {
        return isLiteChannel;
    }

    public static boolean isBanExempt() {
        return isExemptChannel;
    }

    public static String getChannelOrGeneral() {
        String channel = getChannel();
        // An empty stored channel is reported as GENERAL, matching how isGeneralChannel treats an
        // empty channel.
        return TextUtils.isEmpty(channel) ? "GENERAL" : channel;
    }

    public static String getChannel() {
        String channel = PrefsHelper.getInstance().getString("realchannel", DeviceUserManager.getInstance().getDeviceUser().getChannel());
        // Null from the store becomes an empty string, so the equals() calls in the static fields
        // never run on null.
        return channel == null ? "" : channel;
    }

    public static boolean isRestrictedMode() {
        // Restricted while enabled and the app is neither device or profile owner nor an active
        // device admin. isProfileRestricted drops the admin test, and isNotDeviceOwner checks
        // device owner only.
        return enabled && !DeviceOwnerUtils.isDeviceOrProfileOwner() && !DeviceOwnerUtils.isManagerAdminActive();
    }

    public static boolean isProfileRestricted() {
        return enabled && !DeviceOwnerUtils.isDeviceOrProfileOwner();
    }

    public static boolean isNotDeviceOwner() {
        return enabled && !DeviceOwnerUtils.isDeviceOwner();
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isControlMode() {
        String mode = PrefsHelper.getInstance().getString("current_mode");
        // The mode is compared case-sensitively against CONTROL, and isFreeMode does the same for
        // FREE. Any other stored value makes both return false.
        return mode.equals("CONTROL");
    }

    public static boolean isFreeMode() {
        return PrefsHelper.getInstance().getString("current_mode").equals("FREE");
    }

    public static boolean isGeneralOrXsjChannel() {
        String ch = getChannel();
        return "GENERAL".equals(ch) || "XSJ".equals(ch);
    }

    public static boolean isControlInFreeMode() {
        // Combines the channel flag fixed at class load with the mode preference, which is read
        // fresh on each call.
        return isGeneralChannel && isControlMode();
    }

}
