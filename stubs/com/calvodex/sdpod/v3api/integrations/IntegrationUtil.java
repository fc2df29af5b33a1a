// Stand-in for the service-desk platform's IntegrationUtil (V3 API): which other products are integrated.
package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

public class IntegrationUtil {
    private static final IntegrationUtil INSTANCE = new IntegrationUtil();

    public static IntegrationUtil getInstance() {
        return INSTANCE;
    }

    /** True when table ThirdpartyIntegration holds the product (SOFTWARENAME). */
    public boolean isMEAppIntegrated(String name) throws Exception {
        return !DataAccess.get("ThirdpartyIntegration", new Criteria(Column.getColumn("ThirdpartyIntegration", "SOFTWARENAME"), name, QueryConstants.EQUAL)).isEmpty();
    }
}
