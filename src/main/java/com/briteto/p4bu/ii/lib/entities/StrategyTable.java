package com.briteto.p4bu.ii.lib.entities;

import com.briteto.p4bu.strategy.model.RuleUsableTimes;
import com.briteto.p4bu.strategy.model.TimeRangeRuleItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The strategy of one mode: switches, time rules, site rules, the apps of the pool the mode
 * allows, plugins, widgets and app keeps. Several strategy paths are merged into one table; the
 * nested items tell with IsMatch which items of two paths are the same item.
 */
public class StrategyTable {
    public String Mode;
    public List<SwitchItem> Switchs = new ArrayList<>();
    public List<ModeRangeItem> ModeRanges = new ArrayList<>();
    public List<TimeRangeItem> TimeRanges = new ArrayList<>();
    public List<TimeRangeRuleItem> TimeRangeRules = new ArrayList<>();
    public List<TimeRangeRuleItem> AppRules = new ArrayList<>();
    public List<SiteRuleItem> SiteRules = new ArrayList<>();
    public List<ApplicationItem> Applications = new ArrayList<>();
    public List<PluginsItem> Plugins = new ArrayList<>();
    public List<WidgetsItem> Widgets = new ArrayList<>();
    public List<AppTimesItem> AppTimes = new ArrayList<>();
    public List<AppKeepsBean> Keeps = new ArrayList<>();
    public List<ClassTimesItem> ClassTimes = new ArrayList<>();

    public String getMode() { return Mode; }
    public void setMode(String mode) { Mode = mode; }
    public List<SwitchItem> getSwitchs() { return Switchs; }
    public List<ModeRangeItem> getModeRanges() { return ModeRanges; }
    public List<TimeRangeItem> getTimeRanges() { return TimeRanges; }
    public List<TimeRangeRuleItem> getTimeRangeRules() { return TimeRangeRules; }
    public List<TimeRangeRuleItem> getAppRules() { return AppRules; }
    public List<SiteRuleItem> getSiteRules() { return SiteRules; }
    public List<PluginsItem> getPlugins() { return Plugins; }
    public List<WidgetsItem> getWidgets() { return Widgets; }
    public List<AppKeepsBean> getKeeps() { return Keeps; }
    public List<ClassTimesItem> getClassTimes() { return ClassTimes; }

    /** An app of the pool as the strategy allows it; appPoolTable is its pool entry, set locally. */
    public static class ApplicationItem {
        public String Id;
        public String PackageName = "";
        public int Sort;
        public List<SiteRuleItem> SiteRules = new ArrayList<>();
        public List<Object> TemplateList;
        public boolean IsAllow;
        public boolean IsAutoAuthorized;
        public boolean IsCoverLock;
        public boolean IsAllowUninstall;
        public boolean IsIconShow;
        public boolean IsAllowDeleteData;
        public boolean IsAllowStop;
        public boolean IsAllowUse;
        public boolean IsAutoUpdate;
        public boolean IsAutoInstall;
        public boolean IsSystemApp;
        public boolean IsFrontShow;
        public boolean IsSelfUpgrade;
        private ApplicationTable appPoolTable;

        public String getId() { return Id; }
        public int getSort() { return Sort; }
        public List<SiteRuleItem> getSiteRules() { return SiteRules; }
        public void setSiteRules(List<SiteRuleItem> siteRules) { SiteRules = siteRules; }
        public List<Object> getTemplateList() { return TemplateList; }
        public ApplicationTable getAppPoolTable() { return appPoolTable; }
        public void setAppPoolTable(ApplicationTable appPoolTable) { this.appPoolTable = appPoolTable; }
        public boolean getIsAllow() { return IsAllow; }
        public boolean getIsAutoAuthorized() { return IsAutoAuthorized; }
        public boolean getIsCoverLock() { return IsCoverLock; }
        public boolean getIsAllowUninstall() { return IsAllowUninstall; }
        public boolean getIsIconShow() { return IsIconShow; }
        public boolean getIsAllowDeleteData() { return IsAllowDeleteData; }
        public boolean getIsAllowStop() { return IsAllowStop; }
        public boolean getIsAllowUse() { return IsAllowUse; }
        public boolean getIsAutoUpdate() { return IsAutoUpdate; }
        public boolean getIsAutoInstall() { return IsAutoInstall; }
        public boolean getIsSystemApp() { return IsSystemApp; }
        public boolean getIsFrontShow() { return IsFrontShow; }
        public boolean getIsSelfUpgrade() { return IsSelfUpgrade; }
    }

    /** A site rule: Urls are allowed when IsEnabled, blocked otherwise. */
    public static class SiteRuleItem extends StrategyItem {
        public List<String> Urls = new ArrayList<>();
    }

    /** A device switch such as "AllowBluetooth". */
    public static class SwitchItem extends StrategyItem {
        public String Name;
    }

    /** A desktop widget and the ids it shows. */
    public static class WidgetsItem extends StrategyItem {
        public String Name;
        public List<String> ids = new ArrayList<>();
    }

    /** A plugin, known by its Package and Code together. */
    public static class PluginsItem {
        public String Package;
        public String Code;
        public boolean IsEnabled;

        public boolean IsMatch(PluginsItem other) {
            return Objects.equals(Package, other.Package) && Objects.equals(Code, other.Code);
        }
    }

    /** The times one app is kept running. */
    public static class AppKeepsBean {
        public String PackageName;
        public boolean IsEnabled;
        public List<RuleUsableTimes> UsableTimes = new ArrayList<>();

        public boolean IsMatch(AppKeepsBean other) {
            return Objects.equals(PackageName, other.PackageName);
        }
    }

    /** The usage time of one app: seconds per day and the times it may be used. */
    public static class AppTimesItem {
        public String PackageName;
        public boolean IsEnabled;
        public int CanUseSecond;
        public List<RuleUsableTimes> UsableTimes = new ArrayList<>();

        public boolean IsMatch(AppTimesItem other) {
            return Objects.equals(PackageName, other.PackageName);
        }
    }

    /** The usage time of a class of apps, known by its Code; its tag and apps may change. */
    public static class ClassTimesItem {
        public String Code;
        public boolean IsEnabled;
        public int CanUseSecond;
        public List<RuleUsableTimes> UsableTimes = new ArrayList<>();
        public List<String> PackageNames = new ArrayList<>();
        public String TagName;
        public String TagId;

        public String getTagName() { return TagName; }
        public void setTagName(String tagName) { TagName = tagName; }
        public String getTagId() { return TagId; }
        public void setTagId(String tagId) { TagId = tagId; }

        public boolean IsMatch(ClassTimesItem other) {
            return Objects.equals(Code, other.Code);
        }
    }

    /** A range of week-day times, the older form of the time rules. */
    public static class TimeRangeItem {
        public boolean IsEnabled;
        public List<UsableTimeItem> UsableTimes = new ArrayList<>();

        public List<UsableTimeItem> getUsableTimes() { return UsableTimes; }
    }

    /** The times a mode is in force. */
    public static class ModeRangeItem extends TimeRangeItem {
        public String Mode;

        public String getMode() { return Mode; }
    }

    /** Start to End ("H:mm") on the days of the WeekDay bit mask. */
    public static class UsableTimeItem {
        public int WeekDay;
        public String Start;
        public String End;

        public int getWeekDay() { return WeekDay; }
        public String getStart() { return Start; }
        public String getEnd() { return End; }
    }
}
