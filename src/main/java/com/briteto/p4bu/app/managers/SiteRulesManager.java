/*
 * Turns site access rules into per-app AccessControl rules and starts or stops the VPN-based
 * NetControlService to enforce them. setGlobalSiteRules and setAppSiteRule post messages 1 and 2
 * to one "site_rule" HandlerThread, so updates apply one at a time in posting order. An app update
 * uses whatever global rules were stored before it runs. A detected rule change clears the static
 * lastRuleJson, which holds the JSON package list last sent to startVpn; a matching value with a
 * running service skips the restart.
 */
package com.briteto.p4bu.app.managers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.briteto.p4bu.appsetting.AppSetting;
import com.briteto.p4bu.common.utils.GsonUtils;
import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.core.lib.data.MemoryDb;
import com.briteto.p4bu.ii.lib.entities.StrategyTable;
import com.briteto.p4bu.ii.lib.utils.LogUtils;
import com.briteto.p4bu.ii.lib.utils.Util;
import com.briteto.p4bu.netcontroller.AccessControl;
import com.briteto.p4bu.netcontroller.NetControlActivity;
import com.briteto.p4bu.netcontroller.NetControlService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SiteRulesManager {

   private Context context;
   private ActivityManager activityManager;
   /**
    * Replaced by setAppSiteRule when its looper thread has stopped; setGlobalSiteRules posts to it
    * without that check.
    */
   private SiteRuleHandler handler;

   public SiteRulesManager(Context context) {
      this.context = context;
      this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      HandlerThread thread = new HandlerThread("site_rule");
      thread.start();
      this.handler = new SiteRuleHandler(thread.getLooper());
   }

   /**
    * Returns false only when the VPN setting is on and isNetServiceRunning finds the service;
    * otherwise it returns true, after calling restartVpnService when the service was down.
    */
   public static boolean checkAndRestartVpn() {
      if (!AppSetting.VpnAvailableSetting.INSTANCE.getValue()) {
         return true;
      }
      boolean isRun = P4buApplication.device.getSiteRulesManager().isNetServiceRunning();
      LogUtils.d("P4buSiteRulesMngrNetControl", "checkStart isNetServiceRunning = " + isRun);
      if (!isRun) {
         restartVpnService();
         return true;
      }
      return false;
   }

   /**
    * Runs on the handler thread. Builds the package-to-rules map and stores it in AccessControl,
    * then caches it as JSON and the package names in MemoryDb. Only after that, if the VPN setting
    * is on, does it start or stop the VPN.
    */
   private void applyApplicationSiteRules(Map<String, List<StrategyTable.SiteRuleItem>> packageSiteRules) {
      LogUtils.d("P4buSiteRulesMngrNetControl", "doApplicationSiteRule() packageSiteRules size="
         + packageSiteRules.size() + ",isVpnAvailable = " + AppSetting.VpnAvailableSetting.INSTANCE.getValue());

      Map<String, List<AccessControl.AccessRule>> appRuleList = new HashMap<>();

      for (Map.Entry<String, List<StrategyTable.SiteRuleItem>> entry : packageSiteRules.entrySet()) {
         List<StrategyTable.SiteRuleItem> siteRuleItems = entry.getValue();
         // A package with a null or empty list gets no entry here, so it can still pick up the
         // global rules below.
         if (siteRuleItems == null || siteRuleItems.size() <= 0) {
            continue;
         }
         String packageName = entry.getKey();
         if (packageName.equals("com.briteto.browser")) {
            continue;
         }
         List<AccessControl.AccessRule> accessRuleList = SiteRulesManager.this.toAccessRules(siteRuleItems);

         LogUtils.d("P4buSiteRulesMngrNetControl", "doApplicationSiteRule() packageName=" + packageName + ",accessRuleList = " + GsonUtils.jsonCreate(accessRuleList));
         appRuleList.put(packageName, accessRuleList);
      }
      //apply the global rules to listed apps that have no rules of their own
      if (!AccessControl.getInstance().getGlobalAccessRules().isEmpty()) {

         // Runs only when global rules exist; the four listed packages and any package in the
         // ignore setting are skipped.
         List<String> packageList = AppSetting.GlobalSiteRulesPackageSetting.INSTANCE.valueStringList();

         for (String packageName : packageList) {
            if (packageName.equals("com.yqjc.child")
               || packageName.equals("com.android.systemui")
               || packageName.equals("com.android.settings")
               || packageName.equals("com.android.vpndialogs")) {
               continue;
            }
            if (AppSetting.SiteRulesIgnorePackageSetting.INSTANCE.valueStringList().contains(packageName)) {
               continue;
            }
            // An app's own rules win: with global packages [A, B] and own rules only for A, A
            // keeps its list and B gets the global list object itself.
            if (!appRuleList.containsKey(packageName)) {
               appRuleList.put(packageName, AccessControl.getInstance().getGlobalAccessRules());
            }
         }
      }

      //Check if there are any changes to the rules
      for (String pkg : appRuleList.keySet()) {
         // Only keys of the new map are compared; a dropped package changes the package list JSON
         // instead, which also forces a restart below.
         List<AccessControl.AccessRule> lastRuleList = AccessControl.getInstance().getAppAccessRules().get(pkg);
         List<AccessControl.AccessRule> currentRuleList = appRuleList.get(pkg);
         if (isRuleListChanged(currentRuleList, lastRuleList)) {
            lastRuleJson = "";
            break;
         }
      }
      AccessControl.getInstance().setAppAccessRules(appRuleList);

      // app site rule to cache
      String appRuleListJsonStr = GsonUtils.jsonCreate(appRuleList);
      AppSetting.setAppRulesCacheString(appRuleListJsonStr != null ? appRuleListJsonStr : "");
      ArrayList<String> mPackageList = new ArrayList<>(appRuleList.keySet());

      // app site rule package list to db
      MemoryDb db = P4buApplication.db;
      if (db != null) {
         db.updateSitePackageNames(mPackageList);
      }
      // With the VPN setting off, rules and caches are still updated, but the service is neither
      // started nor stopped.
      if (!AppSetting.VpnAvailableSetting.INSTANCE.getValue()) {
         return;
      }
      String appSiteRuleStr = new Gson().toJson(mPackageList);
      boolean controlServiceRunning = this.isControlServiceRunning();
      LogUtils.d("P4buSiteRulesMngrNetControl", "app rule jsonStr=" + appSiteRuleStr + ",controlServiceRunning=" + controlServiceRunning);

      // With no packages a running VPN is stopped and lastRuleJson keeps its old value.
      if (mPackageList.isEmpty()) {
         if (controlServiceRunning) {
            // stop vpn service
            NetControlService.stop(this.context);
         }
         return;
      } else {
         // Restarts only when the package list JSON differs from the last one sent or the service
         // is not fully running; an earlier rule change set lastRuleJson to empty, which no JSON
         // array equals.
         if (appSiteRuleStr.equals(lastRuleJson) && controlServiceRunning) {
            LogUtils.d("P4buSiteRulesMngrNetControl", "doApplicationSiteRule() same appSiteRuleStr.");
            return;
         }
         lastRuleJson = appSiteRuleStr;
         NetControlActivity.startVpn(mPackageList);
         LogUtils.d("P4buSiteRulesMngrNetControl", "doApplicationSiteRule() finished.");
      }
   }

   /**
    * Only stores the new global list and clears lastRuleJson when it differs; apps using global
    * rules are not remapped or restarted until applyApplicationSiteRules runs again.
    */
   private void applyGlobalSiteRules(List<StrategyTable.SiteRuleItem> siteRules) {
      LogUtils.d("P4buSiteRulesMngrNetControl", "doGlobalSiteRule() siteRules =" + GsonUtils.jsonCreate(siteRules));
      List<AccessControl.AccessRule> accessRuleList = this.toAccessRules(siteRules);
      if (isRuleListChanged(accessRuleList, AccessControl.getInstance().getGlobalAccessRules())) {
         lastRuleJson = "";
         LogUtils.d("P4buSiteRulesMngrNetControl", "doGlobalSiteRule() setGlobalAccessRules finished.");
      } else {
         LogUtils.d("P4buSiteRulesMngrNetControl", "doGlobalSiteRule() setGlobalAccessRules isEqualModel.");
      }
      AccessControl.getInstance().setGlobalAccessRules(accessRuleList);
   }

   private List<AccessControl.AccessRule> toAccessRules(List<StrategyTable.SiteRuleItem> siteRuleItems) {
      List<AccessControl.AccessRule> accessRuleList = new ArrayList<>();
      for (StrategyTable.SiteRuleItem siteRuleItem : siteRuleItems) {
         AccessControl.AccessRule accessRule = new AccessControl.AccessRule();
         accessRule.isWhiteList = siteRuleItem.IsEnabled;
         List<String> sites = siteRuleItem.Urls;
         if (sites != null && sites.size() > 0) {
            accessRule.sites = new HashSet<String>();
            accessRule.ips = new HashSet<String>();
            for (String site : sites) {
               if (AccessControl.isIpAddress(site)) {
                  accessRule.ips.add(site);
               } else {
                  accessRule.sites.add(site);
               }
            }
         }
         accessRuleList.add(accessRule);
      }
      return accessRuleList;
   }

   /**
    * Order-insensitive comparison by toString: two nulls or two empty lists count as unchanged,
    * one null or differing sizes as changed. Otherwise it reports a change once a rule in rules1
    * has no toString match in rules2, so [a, b] against [b, a] is unchanged.
    */
   private boolean isRuleListChanged(List<AccessControl.AccessRule> rules1, List<AccessControl.AccessRule> rules2) {

      if (rules1 == null && rules2 == null) return false;

      if (rules1 == null || rules2 == null) return true;

      if (rules1.size() == 0 && rules2.size() == 0) return false;

      if (rules1.size() != rules2.size()) return true;

      for (AccessControl.AccessRule rule1 : rules1) {
         AccessControl.AccessRule rule2 = Util.findMatch(rules2, accessRule -> Objects.equals(accessRule.toString(), rule1.toString()));
         if (rule2 == null) return true;
      }

      return false;
   }

   /**
    * Restarts with the package list already in AccessControl without touching lastRuleJson; does
    * nothing when the VPN setting is off, the map is null or it has no packages.
    */
   public static void restartVpnService() {
      if (!AppSetting.VpnAvailableSetting.INSTANCE.getValue()) {
         return;
      }
      if (AccessControl.getInstance().getAppAccessRules() != null) {
         // reStart vpn service
         ArrayList<String> mPackageList = new ArrayList<>(AccessControl.getInstance().getAppAccessRules().keySet());
         LogUtils.d("P4buSiteRulesMngrNetControl", "reStart mPackageList = " + mPackageList);
         if (mPackageList.isEmpty()) {
            return;
         } else {
            NetControlActivity.startVpn(mPackageList);
         }
      }
   }

   /**
    * Static, so shared by every instance; written by applyApplicationSiteRules,
    * applyGlobalSiteRules and startVpnFromCache.
    */
   public static String lastRuleJson = "";

   /**
    * Restores the cached app rules into AccessControl, then runs the same empty-stop and
    * same-list-skip checks as applyApplicationSiteRules, using P4buApplication.device's manager
    * for the running check.
    */
   public static void startVpnFromCache() {
      if (!AppSetting.VpnAvailableSetting.INSTANCE.getValue()) {
         return;
      }
      Map<String, List<AccessControl.AccessRule>> appRulesCache = AppSetting.getAppRulesCache();
      AccessControl.getInstance().setAppAccessRules(appRulesCache);
      ArrayList<String> mPackageList = new ArrayList<>(appRulesCache.keySet());

      String appSiteRuleStr = new Gson().toJson(mPackageList);
      boolean controlServiceRunning = P4buApplication.device.getSiteRulesManager().isControlServiceRunning();

      LogUtils.d("P4buSiteRulesMngrNetControl", "startVPNFromCache app rule jsonStr=" + appSiteRuleStr + ",controlServiceRunning=" + controlServiceRunning);

      if (mPackageList.isEmpty()) {
         if (controlServiceRunning) {
            // stop vpn service
            NetControlService.stop(P4buApplication.context);
         }
         return;
      } else {
         if (appSiteRuleStr.equals(lastRuleJson) && controlServiceRunning) {
            LogUtils.d("P4buSiteRulesMngrNetControl", "startVPNFromCache() same appSiteRuleStr.");
            return;
         }
         lastRuleJson = appSiteRuleStr;
         NetControlActivity.startVpn(mPackageList);
         LogUtils.d("P4buSiteRulesMngrNetControl", "startVPNFromCache() finished.");
      }
   }

   /**
    * Stricter than isNetServiceRunning: a started service whose class name contains
    * NetControlService counts only while NetControlService.isVpnStart is set, and an exception
    * while reading an entry just skips it.
    */
   public boolean isControlServiceRunning() {
      List<ActivityManager.RunningServiceInfo> serviceList = this.activityManager.getRunningServices(Integer.MAX_VALUE);
      for (int i = 0; i < serviceList.size(); i++) {
         try {
            if ((serviceList.get(i)).service.getClassName().contains("NetControlService") && (serviceList.get(i)).started) {
               if (!NetControlService.isVpnStart) {
                  continue;
               }
               LogUtils.d("P4buSiteRulesMngrNetControl", "isControlServiceRunning NetControlService isRunning");
               return true;
            }
         } catch (Exception exception) {
         }
      }
      LogUtils.d("P4buSiteRulesMngrNetControl", "isControlServiceRunning NetControlService not run");
      return false;
   }

   /**
    * Counts the service as running once started, even without the VPN flag, so a service that is
    * up with no VPN passes here yet fails isControlServiceRunning.
    */
   public boolean isNetServiceRunning() {
      List<ActivityManager.RunningServiceInfo> serviceList = this.activityManager.getRunningServices(Integer.MAX_VALUE);
      for (int i = 0; i < serviceList.size(); i++) {
         if ((serviceList.get(i)).service.getClassName().contains("NetControlService")
            && (serviceList.get(i)).started) {
            LogUtils.d("P4buSiteRulesMngrNetControl", "isNetServiceRunning NetControlService isRunning");
            return true;
         }
      }
      LogUtils.d("P4buSiteRulesMngrNetControl", "isNetServiceRunning NetControlService not run");
      return false;
   }

   public void setAppSiteRule(Map<String, List<StrategyTable.SiteRuleItem>> appSiteRules) {

      try {
         // If the looper thread has died, a fresh "site_rule" thread and handler take its place
         // before posting; a failure here is printed and the old handler is used.
         if (!handler.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("site_rule");
            thread.start();
            this.handler = new SiteRuleHandler(thread.getLooper());
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

      Message msg;
      // A null or empty map is applied as an empty map, dropping all per-app rules.
      if (appSiteRules != null && appSiteRules.size() > 0) {
         msg = handler.obtainMessage(2);
         msg.obj = appSiteRules;
         handler.sendMessage(msg);
      } else {
         LogUtils.i("P4buSiteRulesMngrNetControl", "setAppSiteRule() Applications is null.");
         msg = handler.obtainMessage(2);
         msg.obj = new HashMap<String, List<StrategyTable.SiteRuleItem>>();
         handler.sendMessage(msg);
      }
   }

   /**
    * 设置全局站点
    */
   public void setGlobalSiteRules(List<StrategyTable.SiteRuleItem> siteRules) {
      // Unlike setAppSiteRule, null is logged and dropped, while an empty list is posted and
      // clears the global rules.
      if (siteRules != null) {
         Message msg = handler.obtainMessage(1);
         msg.obj = siteRules;
         handler.sendMessage(msg);
      } else {
         LogUtils.e("P4buSiteRulesMngrNetControl", "setGlobalSiteRules() siteRules is null.");
      }
   }

   private class SiteRuleHandler extends Handler {

      SiteRuleHandler(Looper looper) {
         super(looper);
      }

      @Override
      public void handleMessage(Message msg) {
         super.handleMessage(msg);
         // Both cases run on the one looper thread, so the two apply methods never overlap each
         // other.
         switch (msg.what) {
            case 1: //global
               List<StrategyTable.SiteRuleItem> siteRules = (List<StrategyTable.SiteRuleItem>) msg.obj;
               SiteRulesManager.this.applyGlobalSiteRules(siteRules);
               break;
            case 2: //apps
               Map<String, List<StrategyTable.SiteRuleItem>> applications = (Map<String, List<StrategyTable.SiteRuleItem>>) msg.obj;
               SiteRulesManager.this.applyApplicationSiteRules(applications);
               break;
         }
      }
   }
}
