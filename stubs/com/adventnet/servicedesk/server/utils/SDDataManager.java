// Stand-in for the service-desk platform's SDDataManager: the server's folders (the conf folder is the one shipped
// with the resources, setting conf.dir) and build kind (a demo build is a product setting, off).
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
        String dir = GlobalConfigUtil.getProductSetting("conf.dir", null);
        if (dir != null) {
            return dir;
        }
        java.net.URL conf = SDDataManager.class.getResource("/conf");
        if (conf != null && "file".equals(conf.getProtocol())) {
            try {
                return new java.io.File(conf.toURI()).getPath();
            } catch (java.net.URISyntaxException e) {
                // fall back to the working folder
            }
        }
        return new java.io.File(getRootDir(), "conf").getPath();
    }

    public String getRootDir() {
        return System.getProperty("user.dir");
    }
}
