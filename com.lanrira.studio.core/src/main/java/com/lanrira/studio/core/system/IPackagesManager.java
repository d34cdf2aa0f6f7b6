package com.lanrira.studio.core.system;

import java.util.List;

public interface IPackagesManager {

    public void initPackagesLicense(List<IUserInfo> userInfos);

    /**
     * Returns true if this packages manager installed any packages
     * and  the user that owns them has not expired
     */
    boolean hasValidPackages();


    /**
     * The flags are Boolean objects, so callers may pass null; how null is treated is left to the
     * implementation.
     */
    List<String> getPackageIds(Boolean emptyIsAll, Boolean onlyNewest);
}
