// Stand-in for the service-desk platform's O365Util: the Office 365 link; that service can't be reached here, so a
// discovery fetches no user. A domain saved in the settings is kept as a domain of the account the call works in.
package com.calvodex.servicedesk.setup.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import org.json.JSONObject;

public class O365Util {
    private static O365Util instance;

    /** The instance the platform hands out: the MSP class registered for it (v3api-overrides.properties), else this class. */
    public static synchronized O365Util getInstance() throws Exception {
        if (instance == null) {
            instance = (O365Util) com.calvodex.sdpod.v3api.utils.V3Overrides.newInstance(O365Util.class);
        }
        return instance;
    }

    /** A new domain ("domain", {"name"}) is added (DomainInfo, O365AccountDomain) for the thread's account (DomainAccountMapping); other details pass through unsaved. */
    public JSONObject saveO365Details(String entityName, JSONObject jsonDetail, String operation, Long id) throws Exception {
        if ("domain".equals(entityName) && "add".equals(operation)) {
            Row domain = new Row("DomainInfo");
            domain.set("DOMAINNAME", jsonDetail.getString("name"));
            Long domainId = DataAccess.add(domain).getLong("DOMAINID");
            Row account = new Row("DomainAccountMapping");
            account.set("DOMAINID", domainId);
            account.set("ACCOUNTID", MSPThreadLocal.getAccountId());
            DataAccess.add(account);
            Row o365Domain = new Row("O365AccountDomain");
            o365Domain.set("DOMAINID", domainId);
            DataAccess.add(o365Domain);
            jsonDetail.put("id", domainId);
        }
        return jsonDetail;
    }

    public void updateO365DiscoveryData(Long accountId, JSONObject jsonObject) throws Exception {
    }
}
