package com.calvodex.mspdesk;

import static com.calvodex.mspdesk.Http.call;
import static com.calvodex.mspdesk.Http.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** The web screens (jobs 37-59) as a user reaches them: *.do form posts and list views. */
class WebScreensTest {

    /** The value the view shows for a request attribute (id attr_NAME) or a form field (id form_NAME). */
    static String shown(String page, String id) {
        Matcher m = Pattern.compile("id=\"" + Pattern.quote(id) + "\">([^<]*)<").matcher(page);
        return m.find() ? m.group(1) : null;
    }

    static String unique(String prefix) {
        return prefix + " " + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Adds an account with its default site through the account form; answers the account id. */
    static Long addAccount(String name, String siteName) throws Exception {
        HttpResponse<String> r = call("POST", "/AccountDef.do",
                form("addButton", "Save", "accountName", name, "defaultSiteName", siteName, "description", "", "supportMailAddress", ""));
        assertEquals(200, r.statusCode(), r.body());
        String id = shown(r.body(), "attr_accountID");
        assertNotNull(id, r.body());
        return Long.valueOf(id);
    }

    static Long defaultSite(Long accountId) throws Exception {
        String page = call("GET", "/AccountDef.do?mode=edit&id=" + accountId, null).body();
        return Long.valueOf(shown(page, "attr_defaultSiteID"));
    }

    static void insert(String table, Object... columnValues) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < columnValues.length; i += 2) {
            row.set((String) columnValues[i], columnValues[i + 1]);
        }
        DataAccess.add(row);
    }

    @Nested
    class Accounts { // job 37

        @Test
        void addsAnAccountWithItsSiteAndTheAccountPageShowsIt() throws Exception {
            String name = unique("Acme");
            Long accountId = addAccount(name, name + " HQ");

            String page = call("GET", "/AccountDef.do?mode=edit&id=" + accountId, null).body();
            assertEquals(name, shown(page, "attr_accountName"));
            assertEquals(name, shown(page, "form_accountName"));
            assertNotNull(shown(page, "attr_defaultSiteID"));

            String sites = call("GET", "/ListView.do?viewName=AccountSitesListView", null).body();
            assertTrue(sites.matches("(?s).*<td>" + accountId + "</td><td>" + Pattern.quote(name) + "</td><td>\\d+</td><td>" + Pattern.quote(name + " HQ") + "</td>.*"), sites);
        }

        @Test
        void anEmptyAccountNameComesBackWithTheActionsError() throws Exception {
            HttpResponse<String> r = call("POST", "/AccountDef.do", form("addButton", "Save", "accountName", "", "supportMailAddress", ""));
            assertTrue(r.body().contains("<p class=\"failureMessages\">The account could not be added.</p>"), r.body());
            assertEquals(null, shown(r.body(), "attr_accountID"));
        }

        @Test
        void deletesAnAccount() throws Exception {
            Long accountId = addAccount(unique("Gone"), "Gone site");
            HttpResponse<String> r = call("POST", "/AccountDef.do?mode=delete&id=" + accountId, "");
            assertTrue(r.body().contains("<status>200</status>"), r.body());
            String sites = call("GET", "/ListView.do?viewName=AccountSitesListView", null).body();
            assertFalse(sites.contains("<td>" + accountId + "</td>"), sites);
        }
    }

    @Nested
    class Organisation { // jobs 38-40

        @Test
        void theOrganisationKeepsItsSupportAddressAndSenderName() throws Exception {
            HttpResponse<String> r = call("POST", "/OrgDef.do",
                    form("updateButton", "Save", "organizationName", "MSP Organization", "supportMailAddress", "help@msp.example", "senderName", "MSP Help"));
            assertEquals(200, r.statusCode(), r.body());
            String page = call("GET", "/OrgDef.do?mode=edit", null).body();
            assertEquals("help@msp.example", shown(page, "form_supportMailAddress"));
            assertEquals("MSP Help", shown(page, "form_senderName"));
            assertEquals("2", shown(page, "attr_defaultSiteID"));
        }

        @Test
        void aRequesterIsShownWithTheAccountOfItsSite() throws Exception {
            Long accountId = addAccount(unique("Req"), "Req site");
            long userId = 770000 + accountId;
            insert("AaaUser", "USER_ID", userId, "FIRST_NAME", "Rita");
            insert("SDUser", "USERID", userId, "FIRSTNAME", "Rita", "STATUS", "ACTIVE");
            insert("DepartmentDefinition", "DEPTID", userId, "SITEID", defaultSite(accountId), "DEPTNAME", "Sales");
            insert("UserDepartment", "USERID", userId, "DEPTID", userId);
            String page = call("GET", "/RequesterDef.do?mode=edit&id=" + userId, null).body();
            assertEquals(String.valueOf(accountId), shown(page, "attr_requesterAccountId"), page);
        }
    }

    @Nested
    class Roles { // job 40

        @Test
        void aRoleKeepsItsAccountPermissions() throws Exception {
            HttpResponse<String> added = call("POST", "/RoleDef.do",
                    form("addButton", "Save", "roleName", unique("Account keepers"), "accountControl", "ViewAccounts", "accountControl", "EditAccounts"));
            String roleId = shown(added.body(), "attr_roleID");
            assertNotNull(roleId, added.body());
            String page = call("GET", "/RoleDef.do?roleID=" + roleId, null).body();
            String permissions = shown(page, "form_accountControl");
            assertTrue(permissions.contains("ViewAccounts") && permissions.contains("EditAccounts"), page);
            assertEquals(null, shown(page, "form_billingContractControl"));
        }
    }

    @Nested
    class Assets { // job 41

        @Test
        void anAssetsOwnerIsChosenWithinTheAssetsAccount() throws Exception {
            String name = unique("Asset");
            Long accountId = addAccount(name, "Asset site");
            long resourceId = 660000 + accountId;
            insert("Resources", "RESOURCEID", resourceId, "RESOURCENAME", "ws-" + resourceId, "SITEID", defaultSite(accountId));
            insert("ResourceAccountMapping", "RESOURCEID", resourceId, "ACCOUNTID", accountId);
            String owner = call("GET", "/AssignOwner.do?resourceId=" + resourceId, null).body();
            assertEquals(String.valueOf(accountId), shown(owner, "attr_wsAccId"), owner);

            insert("DepartmentDefinition", "DEPTID", resourceId, "SITEID", defaultSite(accountId), "DEPTNAME", "Ops");
            String asset = call("GET", "/AssetDef.do?assetID=" + resourceId + "&department=" + resourceId, null).body();
            assertTrue(shown(asset, "attr_selectedDataForSelect2").contains(name), asset);
            String fresh = call("GET", "/AssetDef.do", null).body();
            assertTrue(shown(fresh, "attr_selectedDataForSelect2").contains("Select an account"), fresh);
        }
    }

    @Nested
    class Cmdb { // job 42

        @Test
        void deletingAnAccountCIDeletesTheAccountButNeverTheMSPOrganisation() throws Exception {
            HttpResponse<String> added = call("POST", "/AccountDef.do",
                    form("addButton", "Save", "accountName", unique("CI"), "defaultSiteName", "CI site", "supportMailAddress", ""));
            String accountId = shown(added.body(), "attr_accountID");
            String ciId = shown(added.body(), "attr_ciId");
            String ciTypeId = shown(added.body(), "attr_ciTypeId");

            call("POST", "/CMDBListView.do?mode=delete&ciTypeId=" + ciTypeId, form("checkbox", "1", "checkbox", ciId));
            String sites = call("GET", "/ListView.do?viewName=AccountSitesListView", null).body();
            assertTrue(sites.contains("<td>" + accountId + "</td>"), "nothing is deleted when the MSP organisation is among the checked");

            call("POST", "/CMDBListView.do?mode=delete&ciTypeId=" + ciTypeId, form("checkbox", ciId));
            sites = call("GET", "/ListView.do?viewName=AccountSitesListView", null).body();
            assertFalse(sites.contains("<td>" + accountId + "</td>"), sites);
            assertTrue(sites.contains("<td>1</td>"), sites);
        }

        @Test
        void theAccountImportFormIsForAccountCIs() throws Exception {
            String page = call("GET", "/ImportCI.do?from=accountImport", null).body();
            assertEquals("true", shown(page, "attr_requesterImport"), page);
            assertNotNull(shown(page, "attr_accountAdditionalFields"), page);
        }
    }

    @Nested
    class ContractsAndImports { // jobs 43-45

        @Test
        void aContractOpensInItsAccount() throws Exception {
            Long accountId = addAccount(unique("Contract"), "Contract site");
            long contractId = 550000 + accountId;
            insert("ContractAccountMapping", "CONTRACTID", contractId, "ACCOUNTID", accountId);
            String page = call("GET", "/ContractDef.do?contractID=" + contractId, null).body();
            assertEquals(String.valueOf(accountId), shown(page, "attr_contractAccountId"), page);
            assertEquals(String.valueOf(contractId), shown(page, "attr_contractID"), page);
        }

        @Test
        void importingFromADOffersTheAccountsDomains() throws Exception {
            Long accountId = addAccount(unique("AD"), "AD site");
            long domainId = 440000 + accountId;
            insert("DomainInfo", "DOMAINID", domainId, "DOMAINNAME", "corp" + accountId + ".example");
            insert("DomainAccountMapping", "DOMAINID", domainId, "ACCOUNTID", accountId);
            String page = call("GET", "/ImportADUser.do?operation=view&accId=" + accountId, null).body();
            assertEquals(String.valueOf(accountId), shown(page, "attr_selectOrg"), page);
            assertEquals("[corp" + accountId + ".example]", shown(page, "attr_domainList"), page);
        }

        @Test
        void theLicenceAgreementScreenOpens() throws Exception {
            HttpResponse<String> r = call("GET", "/LicenseAgreement.do", null);
            assertEquals(200, r.statusCode());
            assertEquals("licenseAgreementPage", shown(r.body(), "attr_forwardName"));
        }
    }

    @Nested
    class ListViews { // job 57

        @Test
        void theSoftwareListShowsOnlyTheChosenAccountsRows() throws Exception {
            Long first = addAccount(unique("Soft A"), "Soft A site");
            Long second = addAccount(unique("Soft B"), "Soft B site");
            long ours = 880000 + first;
            long theirs = 880000 + second;
            insert("SoftwareList", "SOFTWAREID", ours, "SWMANUFACTURERID", 1L);
            insert("SWComplianceBySite", "SOFTWAREID", ours, "SITEID", defaultSite(first));
            insert("SoftwareList", "SOFTWAREID", theirs, "SWMANUFACTURERID", 1L);
            insert("SWComplianceBySite", "SOFTWAREID", theirs, "SITEID", defaultSite(second));

            String page = call("GET", "/ListView.do?viewName=SoftwareListView&persistentAccountId=" + first, null).body();
            assertTrue(page.contains(">" + ours + "<"), page);
            assertFalse(page.contains(">" + theirs + "<"), page);
        }
    }
}
