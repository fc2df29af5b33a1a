package com.adventnet.mspdesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * An account added with two sites through AccountUtil is found by its lookups, and a technician
 * is permitted for it only once he is mapped to it.
 */
class AccountUtilTest {

    @AfterEach
    void signOut() {
        AuthUtil.setUserCredential(null);
    }

    @Test
    void accountWithTwoSitesIsFoundAndGuarded() throws Exception {
        AccountUtil accountUtil = AccountUtil.getInstance();
        Long accountId = accountUtil.getOrCreateAccount("Contoso Ltd");
        Long defaultSite = accountUtil.getDefaultSiteForAccount(accountId);
        Long secondSite = accountUtil.createSite("Contoso East", accountId);

        assertEquals(accountId, accountUtil.getMSPAccountId("contoso ltd"));
        assertEquals("Contoso Ltd", accountUtil.getAccountName(accountId));
        assertEquals(accountId, accountUtil.getAccountForSite(defaultSite));
        assertEquals(accountId, accountUtil.getAccountForSite(secondSite));
        Map sites = accountUtil.getSitesForAccount(accountId);
        assertEquals(2, sites.size());
        assertEquals("Contoso East", sites.get(secondSite));
        assertEquals(secondSite, accountUtil.getSiteId(accountId, "Contoso East"));

        Long technicianId = 4711L;
        AuthUtil.setUserCredential(new Credential(technicianId, null, "tech", new ArrayList<String>()));
        assertFalse(accountUtil.isUserPermittedForAccount(accountId, null));

        DataObject mapping = DataAccess.constructDataObject();
        Row row = new Row("TechnicianAccountMapping");
        row.set("TECHNICIANID", technicianId);
        row.set("ACCOUNTID", accountId);
        mapping.addRow(row);
        DataAccess.add(mapping);
        assertTrue(accountUtil.isUserPermittedForAccount(accountId, null));
    }
}
