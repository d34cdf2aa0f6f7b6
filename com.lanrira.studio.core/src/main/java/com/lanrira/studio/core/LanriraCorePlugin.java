/*
 * Eclipse runtime plugin that keeps its latest instance in a static field for getDefault and holds
 * two lists supplied from outside: user information and licensed package names.
 */
package com.lanrira.studio.core;

import com.lanrira.studio.core.system.IUserInfo;

import java.util.List;

import org.eclipse.core.runtime.Plugin;

public class LanriraCorePlugin extends Plugin {

   /**
    * Null until the constructor runs; each new instance replaces it.
    */
   private static LanriraCorePlugin plugin = null;
   private List<IUserInfo> userInfos = null;
   private List<String> licensedPackages = null;

   public LanriraCorePlugin() {
      super();
      plugin = this;
   }

   public static LanriraCorePlugin getDefault() {
      return plugin;
   }

   public List<IUserInfo> getUserInfo() {
      return userInfos;
   }

   public void setUserInfo(List<IUserInfo> info) {
      this.userInfos = info;
   }

   public List<String> getLicensedPackages() {
      return licensedPackages;
   }

   public void setLicensedPackages(List<String> licensedPackages) {
      this.licensedPackages = licensedPackages;
   }

}
