package com.briteto.p4bu.netcontroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The site rules the VPN applies: global rules and the rules of each controlled package.
 */
public class AccessControl {
   private static final AccessControl instance = new AccessControl();

   private volatile List<AccessRule> globalAccessRules = new ArrayList<>();
   private volatile Map<String, List<AccessRule>> appAccessRules = new HashMap<>();

   public static AccessControl getInstance() {
      return instance;
   }

   public List<AccessRule> getGlobalAccessRules() {
      return globalAccessRules;
   }

   public void setGlobalAccessRules(List<AccessRule> globalAccessRules) {
      this.globalAccessRules = globalAccessRules != null ? globalAccessRules : new ArrayList<>();
   }

   public Map<String, List<AccessRule>> getAppAccessRules() {
      return appAccessRules;
   }

   public void setAppAccessRules(Map<String, List<AccessRule>> appAccessRules) {
      this.appAccessRules = appAccessRules != null ? appAccessRules : new HashMap<>();
   }

   /**
    * Whether the package may reach the host. A package without rules of its own follows the
    * global rules. A host on a white list is allowed; when the rules hold a white list, every
    * other host is blocked; otherwise a host on a black list is blocked.
    */
   public boolean isSiteAllowed(String packageName, String host) {
      List<AccessRule> rules = packageName != null ? appAccessRules.get(packageName) : null;
      if (rules == null) {
         rules = globalAccessRules;
      }
      boolean hasWhiteList = false;
      boolean blocked = false;
      for (AccessRule rule : rules) {
         boolean match = rule.matchesSite(host);
         if (rule.isWhiteList) {
            if (match) return true;
            hasWhiteList |= !rule.sites.isEmpty();
         } else if (match) {
            blocked = true;
         }
      }
      return !hasWhiteList && !blocked;
   }

   /** The IP addresses on black lists of any package or of the global rules. */
   public Set<String> getBlockedIps() {
      Set<String> ips = new HashSet<>();
      List<List<AccessRule>> ruleLists = new ArrayList<>(appAccessRules.values());
      ruleLists.add(globalAccessRules);
      for (List<AccessRule> rules : ruleLists) {
         if (rules == null) continue;
         for (AccessRule rule : rules) {
            if (!rule.isWhiteList && rule.ips != null) ips.addAll(rule.ips);
         }
      }
      return ips;
   }

   /** An IPv4 dotted quad or an IPv6 literal. */
   public static boolean isIpAddress(String text) {
      if (text == null || text.isEmpty()) return false;
      if (text.indexOf(':') >= 0) {
         for (char c : text.toCharArray()) {
            if (Character.digit(c, 16) < 0 && c != ':' && c != '.') return false;
         }
         return text.split("::", -1).length <= 2;
      }
      String[] parts = text.split("\\.", -1);
      if (parts.length != 4) return false;
      for (String part : parts) {
         if (part.isEmpty() || part.length() > 3) return false;
         for (char c : part.toCharArray()) {
            if (c < '0' || c > '9') return false;
         }
         if (Integer.parseInt(part) > 255) return false;
      }
      return true;
   }

   /**
    * One site rule: the sites (host names) and IP addresses it lists, allowed when isWhiteList,
    * blocked otherwise.
    */
   public static class AccessRule {
      public boolean isWhiteList;
      public Set<String> sites = new HashSet<>();
      public Set<String> ips = new HashSet<>();

      /** The host is a listed site or lies under one ("a.b.com" under "b.com"). */
      public boolean matchesSite(String host) {
         if (host == null || sites == null) return false;
         String name = host.toLowerCase(Locale.ROOT);
         for (String site : sites) {
            String s = hostOf(site);
            if (!s.isEmpty() && (name.equals(s) || name.endsWith("." + s))) return true;
         }
         return false;
      }

      /** "https://*.a.com:8080/x" → "a.com". */
      private static String hostOf(String site) {
         String s = site.trim().toLowerCase(Locale.ROOT);
         int scheme = s.indexOf("://");
         if (scheme >= 0) s = s.substring(scheme + 3);
         int end = s.length();
         for (char c : new char[]{'/', '?', '#', ':'}) {
            int i = s.indexOf(c);
            if (i >= 0 && i < end) end = i;
         }
         s = s.substring(0, end);
         if (s.startsWith("*.")) s = s.substring(2);
         if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
         return s;
      }

      /** Sorted, so equal rules give equal text whatever the order of their sets. */
      @Override
      public String toString() {
         return "AccessRule{isWhiteList=" + isWhiteList
            + ", sites=" + (sites == null ? null : new TreeSet<>(sites))
            + ", ips=" + (ips == null ? null : new TreeSet<>(ips)) + "}";
      }
   }
}
