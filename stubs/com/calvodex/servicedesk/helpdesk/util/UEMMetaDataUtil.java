// Stand-in for the service-desk platform's UEMMetaDataUtil: facts about the endpoint manager (DC) server. No such
// server runs here: its build number is the setting dc.build_number (0: none).
package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class UEMMetaDataUtil {

    public static int getBuildNumber() {
        return Integer.parseInt(GlobalConfigUtil.getProductSetting("dc.build_number", "0"));
    }
}
