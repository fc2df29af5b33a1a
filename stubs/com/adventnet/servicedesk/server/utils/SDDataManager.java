// Stand-in for the service-desk platform's SDDataManager: the server's folders (under the working folder) and build
// kind (a demo build is a product setting, off).
package com.adventnet.servicedesk.server.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class SDDataManager {
    private static SDDataManager instance = new SDDataManager();

    public static SDDataManager getInstance() {
        return instance;
    }

    public boolean isDemoBuild() {
        return GlobalConfigUtil.isProductSettingEnabled("product.demo_build", false);
    }

    public String getConfDir() {
        return new java.io.File(getRootDir(), "conf").getPath();
    }

    public String getRootDir() {
        return System.getProperty("user.dir");
    }
}
