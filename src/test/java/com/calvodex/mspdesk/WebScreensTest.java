/*
 * Runs the help desk's web screens over HTTP from end to end and checks what they render, holding
 * each screen to the account the caller works in. The static helpers at the top build fixtures:
 * accounts through the AccountDef.do form, other records through the V3 API with add, and database
 * rows directly with insert. The nested groups then call the .do screens and read results with
 * shown, which takes the values a view exposes in elements with ids attr_NAME or form_NAME. Names
 * come from unique, so tests don't rely on an empty database. The assertions treat account 1 as
 * the MSP organisation and site 2 as its default site.
 */
package com.calvodex.mspdesk;

import static com.calvodex.mspdesk.Http.call;
import static com.calvodex.mspdesk.Http.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.net.URI;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** The web screens as a user reaches them: *.do form posts and list views. */
class WebScreensTest {

    /** The value the view shows for a request attribute (id attr_NAME) or a form field (id form_NAME). */
    static String shown(String page, String id) {
        // The id attribute must come right before the tag's closing '>'. The capture runs from
        // there to the next '<'. For <span id="attr_accountID">42</span>, looking up
        // "attr_accountID" answers "42", and an empty element answers "". Only the first match
        // counts. A missing id, or text that begins with markup, answers null, and several tests
        // assert that null on purpose to show a value is absent. Pattern.quote keeps the id
        // literal inside the pattern.
        Matcher m = Pattern.compile("id=\"" + Pattern.quote(id) + "\">([^<]*)<").matcher(page);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Adds a space and the first eight characters of a random UUID, so unique("Acme") may give
     * "Acme 3f2a9b1c". Each run's names and logins then differ from data other tests or earlier
     * runs left on the server. Callers that need a name with no space, such as login names, strip
     * it with replace.
     */
    static String unique(String prefix) {
        return prefix + " " + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Adds an account with its default site through the account form; answers the account id. */
    static Long addAccount(String name, String siteName) throws Exception {
        // form takes alternating name and value pairs. addButton=Save selects the add action, and
        // the empty description and support address are still sent as fields.
        HttpResponse<String> r = call("POST", "/AccountDef.do",
                form("addButton", "Save", "accountName", name, "defaultSiteName", siteName, "description", "", "supportMailAddress", ""));
        // Every assertion passes the page body as its message, so a failure shows what the screen
        // rendered.
        assertEquals(200, r.statusCode(), r.body());
        // The success text is checked before the id is parsed, so a refused form fails here with
        // the page rather than with a parse error below.
        assertTrue(r.body().contains("<p class=\"successMessage\">The account was added.</p>"), r.body());
        // The new id is read from the result page itself, not from a second request.
        String id = shown(r.body(), "attr_accountID");
        assertNotNull(id, r.body());
        return Long.valueOf(id);
    }

    /**
     * Reads the default site from the account's edit page. If the page lacks attr_defaultSiteID,
     * for example for an unknown account, shown answers null and Long.valueOf throws
     * NumberFormatException.
     */
    static Long defaultSite(Long accountId) throws Exception {
        String page = call("GET", "/AccountDef.do?mode=edit&id=" + accountId, null).body();
        return Long.valueOf(shown(page, "attr_defaultSiteID"));
    }

    /** Adds an asset at the site, of the account, through the V3 API; answers its id. */
    static String asset(String name, Long accountId, Long siteId) throws Exception {
        // The asset references both a site and an account. The list and export tests rely on the
        // two belonging together, so callers pass an account's own default site.
        return add("assets", new JSONObject().put("name", name).put("site", Http.ref(siteId.toString())).put("account", Http.ref(accountId.toString())));
    }

    /** A technician of the MSP organisation with no role, added over the API with the login; answers his sign-in details (technicianId, technicianKey). */
    static JSONObject technician(String login) throws Exception {
        // The technician belongs to account 1 and is associated only with site 2, so no other
        // account is his until addSite adds its site. The fixed password "pw" is the one signIn
        // uses next.
        Http.v3("POST", "technicians", Http.in("technician", new JSONObject().put("first_name", "Tom").put("login_name", login).put("password", "pw")
                .put("account", Http.ref("1")).put("associated_sites", new JSONArray().put(Http.ref("2")))));
        // Tests pass technicianKey as call's fourth argument, so the screens are reached with his
        // key instead of the default one.
        return Http.signIn(login, "pw").getJSONObject("details");
    }

    /** A domain of the account, added over the V3 API. */
    static void domain(String name, Long accountId) throws Exception {
        // Builds the {"domain": {...}} wrapper by hand instead of with Http.in and returns
        // nothing. Tests check the domain only through the screens that list it.
        Http.v3("POST", "domains", new JSONObject().put("domain", new JSONObject().put("name", name).put("account", Http.ref(String.valueOf(accountId)))));
    }

    /** Adds an entity over the V3 API (path: its plural); answers its id. */
    static String add(String path, JSONObject fields) throws Exception {
        // Drops the last character to get the singular key, so "assets" gives "asset",
        // "purchase_orders" gives "purchase_order" and "serviceplans" gives "serviceplan". The
        // path must therefore be that singular plus one trailing s.
        String entity = path.substring(0, path.length() - 1);
        // The same singular is the key of the answer object, whose id comes back as a string.
        return Http.v3("POST", path, Http.in(entity, fields)).getJSONObject(entity).getString("id");
    }

    /**
     * A unique name lets several departments be added at the same site within one test, as the
     * survey test does.
     */
    static String department(Long siteId) throws Exception {
        return add("departments", new JSONObject().put("name", unique("Dept")).put("site", Http.ref(siteId.toString())));
    }

    /**
     * The request references only an account, with no site or requester. Later tests find it by
     * its subject in lists and printouts.
     */
    static String request(String subject, Long accountId) throws Exception {
        return add("requests", new JSONObject().put("subject", subject).put("account", Http.ref(accountId.toString())));
    }

    /** A service plan that blocks usage beyond its allowance, so top-ups may be given for it. */
    static String plan() throws Exception {
        // Each call makes a new plan with a fresh name, so a top-up can be mapped to two different
        // plans.
        return add("serviceplans", new JSONObject().put("name", unique("Plan")).put("plan_type", "Charge Per Hour").put("bill_cycle", "Monthly").put("billingmode", Http.ref("2")).put("base_allowance", 10));
    }

    /** Gives the technician the account's default site besides the MSP's, and so the account. */
    static void addSite(long techId, Long accountId) throws Exception {
        // The associated sites list names site 2 again next to the account's default site, so the
        // technician keeps the MSP organisation's site while gaining the account's.
        Http.v3("PUT", "technicians/" + techId, Http.in("technician", new JSONObject().put("associated_sites", new JSONArray().put(Http.ref("2")).put(Http.ref(defaultSite(accountId).toString())))));
    }

    /**
     * columnValues alternates column name and value, so it needs an even length. Each name must be
     * a String for the cast.
     */
    static void insert(String table, Object... columnValues) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < columnValues.length; i += 2) {
            row.set((String) columnValues[i], columnValues[i + 1]);
        }
        // The row is written through the persistence layer, past the screens and the API, for data
        // that no call shown here can add.
        DataAccess.add(row);
    }

    /**
     * Covers the account form AccountDef.do in its add, edit, update, inactive, active, archive
     * and delete modes. Results are checked through the edit page, the AccountSitesListView list
     * and the V3 accounts API.
     */
    @Nested
    class Accounts {

        @Test
        void addsAnAccountWithItsSiteAndTheAccountPageShowsIt() throws Exception {
            String name = unique("Acme");
            // The site is named after the account plus " HQ", so its list row can be matched on
            // both names.
            Long accountId = addAccount(name, name + " HQ");

            String page = call("GET", "/AccountDef.do?mode=edit&id=" + accountId, null).body();
            // The view shows the name twice, once as a request attribute and once in the form
            // field, and both must match.
            assertEquals(name, shown(page, "attr_accountName"));
            assertEquals(name, shown(page, "form_accountName"));
            assertNotNull(shown(page, "attr_defaultSiteID"));

            String sites = call("GET", "/ListView.do?viewName=AccountSitesListView", null).body();
            // (?s) lets .* span the page's lines. The row must hold the account id, its name, some
            // numeric site id and the site name in adjacent cells. The names are quoted, so
            // nothing in them acts as regex.
            assertTrue(sites.matches("(?s).*<td>" + accountId + "</td><td>" + Pattern.quote(name) + "</td><td>\\d+</td><td>" + Pattern.quote(name + " HQ") + "</td>.*"), sites);
        }

        @Test
        void updatesAnAccount() throws Exception {
            Long accountId = addAccount(unique("Old"), "Old site");
            // The update form must carry the account's ciId, read from the edit page, together
            // with itemID.
            String ciId = shown(call("GET", "/AccountDef.do?mode=edit&id=" + accountId, null).body(), "attr_ciId");
            String name = unique("Renamed");
            HttpResponse<String> r = call("POST", "/AccountDef.do?mode=update",
                    form("updateButton", "Save", "itemID", String.valueOf(accountId), "ciId", ciId, "accountName", name, "description", "renamed", "supportMailAddress", ""));
            assertTrue(r.body().contains("<p class=\"successMessage\">The account details were saved.</p>"), r.body());
            String page = call("GET", "/AccountDef.do?mode=edit&id=" + accountId, null).body();
            assertEquals(name, shown(page, "attr_accountName"));
            // The description is checked on the form field, because the update changes it together
            // with the name.
            assertEquals("renamed", shown(page, "form_description"));
        }

        @Test
        void theAccountFormKeepsItsAddressPhoneTimeZoneAndLoginWebUrl() throws Exception {
            // Spaces become dots, so the web URL looks like "desk.3f2a9b1c.test" and is unique per
            // run.
            String webUrl = unique("desk").replace(' ', '.') + ".test";
            // No defaultSiteName is sent, yet the time zone is read from the account's default
            // site below, so the add still makes one.
            HttpResponse<String> r = call("POST", "/AccountDef.do", form("addButton", "Save", "accountName", unique("Addressed"), "supportMailAddress", "",
                    "loginWebURL", webUrl, "street", "1 Main St", "city", "Springfield", "organizationPhone", "555-0100", "timeZone", "Europe/Berlin"));
            Long accountId = Long.valueOf(shown(r.body(), "attr_accountID"));
            String page = call("GET", "/AccountDef.do?mode=edit&id=" + accountId, null).body();
            assertEquals("Springfield", shown(page, "form_city"));
            assertEquals("555-0100", shown(page, "form_organizationPhone"));
            // The API names fields differently from the form: organizationPhone comes back as
            // landline and loginWebURL as loginweburl.
            JSONObject account = Http.v3("GET", "accounts/" + accountId, null).getJSONObject("account");
            assertEquals("1 Main St", account.getString("street"));
            assertEquals("555-0100", account.getString("landline"));
            assertEquals(webUrl, account.getString("loginweburl"));
            // The time zone is stored on the account's default site, not on the account record.
            assertEquals("Europe/Berlin", Http.v3("GET", "sites/" + defaultSite(accountId), null).getJSONObject("site").getString("time_zone"));
            // An edit made through the API must show on the screen's form, which checks the path
            // from API to screen as well.
            Http.v3("PUT", "accounts/" + accountId, Http.in("account", new JSONObject().put("city", "Gotham")));
            assertEquals("Gotham", shown(call("GET", "/AccountDef.do?mode=edit&id=" + accountId, null).body(), "form_city"));
        }

        @Test
        void theInactiveMarkIsRefusedForAnUnknownOrReferredAccountAndAnInactiveAccountIsNotEdited() throws Exception {
            Long referred = addAccount(unique("Referred"), "Referred site");
            Long referring = addAccount(unique("Referring"), "Referring site");
            // Makes the referring account's default site refer to the referred account's default
            // site, using setting 7 as sent.
            call("POST", "/AdminSettings.do?mode=referSite", form("siteId", defaultSite(referring).toString(), "setting", "7", "referToSiteId", defaultSite(referred).toString()));
            // A refusal answers an XML status of -1, and a success answers 200, as the next two
            // checks show.
            assertTrue(call("POST", "/AccountDef.do?mode=inactive&id=" + referred, "").body().contains("<status>-1</status>"));
            // The checkbox form carries an id that none of the accounts added here has, and that
            // mark is refused as well.
            assertTrue(call("POST", "/AccountDef.do?mode=inactive", form("checkbox", "987654321")).body().contains("<status>-1</status>"));
            // The referring account itself has nothing referring to it, so it can be marked
            // inactive.
            assertTrue(call("POST", "/AccountDef.do?mode=inactive&id=" + referring, "").body().contains("<status>200</status>"));
            JSONObject edit = Http.v3("PUT", "accounts/" + referring, Http.in("account", new JSONObject().put("description", "late")));
            // Http.firstMessage picks the first message of the V3 answer. An inactive account's
            // edit must be refused with exactly this text.
            assertEquals("An inactive account cannot be edited.", Http.firstMessage(edit).getString("message"), edit.toString());
        }

        @Test
        void anEmptyAccountNameComesBackWithTheActionsError() throws Exception {
            // The name is empty while the other required fields are present, so the action's own
            // validation is the one that refuses the form.
            HttpResponse<String> r = call("POST", "/AccountDef.do", form("addButton", "Save", "accountName", "", "supportMailAddress", ""));
            assertTrue(r.body().contains("<p class=\"failureMessages\">The account could not be added.</p>"), r.body());
            // No account id on the page shows that nothing was added.
            assertEquals(null, shown(r.body(), "attr_accountID"));
        }

        @Test
        void archivingAnAccountSuspendsItsMaintenancesAndActivatingItEnablesThem() throws Exception {
            Long accountId = addAccount(unique("Kept"), "Kept site");
            String ciId = shown(call("GET", "/AccountDef.do?mode=edit&id=" + accountId, null).body(), "attr_ciId");
            JSONObject account = new JSONObject().put("id", accountId);
            // The maintenance below needs a template, and this one is associated with the account
            // through an object holding only its id.
            String templateId = Http.v3("POST", "request_templates", Http.in("request_template", new JSONObject().put("name", unique("Kept"))
                    .put("associated_accounts", new JSONArray().put(account)))).getJSONObject("request_template").getString("id");
            // The maintenance's V3 path is kept so it can be read again after each state change.
            String path = "request_maintenances/" + Http.v3("POST", "request_maintenances", Http.in("request_maintenance", new JSONObject().put("subject", "Check")
                    .put("template", Http.ref(templateId)).put("account", account))).getJSONObject("request_maintenance").getString("id");
            // Archiving works by ciId sent as a checkbox. This check only looks for "200" anywhere
            // in the body, not for the full status element.
            assertTrue(call("POST", "/AccountDef.do?mode=archive", form("checkbox", ciId)).body().contains("200"));
            assertTrue(Http.v3("GET", path, null).getJSONObject("request_maintenance").getBoolean("suspended"));
            assertTrue(call("POST", "/AccountDef.do?mode=active", form("checkbox", ciId)).body().contains("<status>200</status>"));
            // Making the account active again must lift the maintenance's suspension.
            assertFalse(Http.v3("GET", path, null).getJSONObject("request_maintenance").getBoolean("suspended"));
        }

        @Test
        void deletesAnAccount() throws Exception {
            Long accountId = addAccount(unique("Gone"), "Gone site");
            // Delete takes the account id in the query and an empty body.
            HttpResponse<String> r = call("POST", "/AccountDef.do?mode=delete&id=" + accountId, "");
            assertTrue(r.body().contains("<status>200</status>"), r.body());
            String sites = call("GET", "/ListView.do?viewName=AccountSitesListView", null).body();
            // The deleted account's id no longer appears as a cell of the sites list.
            assertFalse(sites.contains("<td>" + accountId + "</td>"), sites);
        }

        @Test
        void aTechnicianCannotMarkInactiveTheCheckedAccountOfAnotherAccount() throws Exception {
            Long accountId = addAccount(unique("Foreign"), "Foreign site");
            String ciId = shown(call("GET", "/AccountDef.do?mode=edit&id=" + accountId, null).body(), "attr_ciId");
            // The role holds only the permission named ViewAccounts, so the technician can see
            // accounts but gets no permission named for changing them.
            String role = add("roles", new JSONObject().put("name", "ViewAccounts"));
            String login = unique("viewer").replace(" ", "");
            Http.v3("POST", "technicians", Http.in("technician", new JSONObject().put("first_name", "Vic").put("login_name", login).put("password", "pw")
                    .put("account", Http.ref("1")).put("associated_sites", new JSONArray().put(Http.ref("2"))).put("associated_roles", new JSONArray().put(Http.ref(role)))));
            String key = Http.signIn(login, "pw").getJSONObject("details").getString("technicianKey");
            // The inactive mark is sent with the technician's key. The account belongs neither to
            // his account nor to his sites, so the answer must not be 200.
            assertFalse(call("POST", "/AccountDef.do?mode=inactive", form("checkbox", ciId), key).body().contains("<status>200</status>"));
            // The account is read back with the default key and must still be active.
            assertFalse(Http.v3("GET", "accounts/" + accountId, null).getJSONObject("account").getBoolean("inactive"));
        }

        @Test
        void theAdministratorMakesAnInactiveAccountActiveAgain() throws Exception {
            Long accountId = addAccount(unique("Dormant"), "Dormant site");
            // The account has to be inactive before it can be made active again.
            assertTrue(call("POST", "/AccountDef.do?mode=inactive&id=" + accountId, "").body().contains("<status>200</status>"));
            String r = call("POST", "/AccountDef.do?mode=active&id=" + accountId, "").body();
            assertTrue(r.contains("<status>200</status>"), r);
        }
    }

    /**
     * Covers the MSP organisation's own form OrgDef.do and the account a requester is shown under.
     */
    @Nested
    class Organisation {

        @Test
        void theOrganisationKeepsItsSupportAddressAndSenderName() throws Exception {
            // Saves the organisation under the name the other tests expect to see, "MSP
            // Organization".
            HttpResponse<String> r = call("POST", "/OrgDef.do",
                    form("updateButton", "Save", "organizationName", "MSP Organization", "supportMailAddress", "help@msp.example", "senderName", "MSP Help"));
            assertEquals(200, r.statusCode(), r.body());
            String page = call("GET", "/OrgDef.do?mode=edit", null).body();
            assertEquals("help@msp.example", shown(page, "form_supportMailAddress"));
            assertEquals("MSP Help", shown(page, "form_senderName"));
            // The organisation's default site is 2, the site the fixture technicians are given.
            assertEquals("2", shown(page, "attr_defaultSiteID"));
        }

        @Test
        void aRequesterIsShownWithTheAccountOfItsSite() throws Exception {
            Long accountId = addAccount(unique("Req"), "Req site");
            // The requester's department sits at the account's default site, which ties the
            // requester to both the account and the site.
            String userId = add("requesters", new JSONObject().put("first_name", "Rita").put("login_name", unique("rita")).put("password", "pw").put("account", Http.ref(accountId.toString())).put("department", Http.ref(department(defaultSite(accountId)))));
            // isPOC=true is saved through the requester form, not through the API.
            call("POST", "/RequesterDef.do", form("id", userId, "updateButton", "Save", "isPOC", "true"));
            String page = call("GET", "/RequesterDef.do?mode=edit&id=" + userId, null).body();
            assertEquals(String.valueOf(accountId), shown(page, "attr_requesterAccountId"), page);
            assertEquals("true", shown(page, "form_isPOC"), "the point of contact holds the SDPointOfContact role");
        }
    }

    @Nested
    class Roles {

        @Test
        void aRoleKeepsItsAccountPermissions() throws Exception {
            // accountControl is sent twice, so the one form field carries both permission values.
            HttpResponse<String> added = call("POST", "/RoleDef.do",
                    form("addButton", "Save", "roleName", unique("Account keepers"), "accountControl", "ViewAccounts", "accountControl", "EditAccounts"));
            String roleId = shown(added.body(), "attr_roleID");
            assertNotNull(roleId, added.body());
            String page = call("GET", "/RoleDef.do?roleID=" + roleId, null).body();
            // Both permissions appear in the single text of the form field.
            String permissions = shown(page, "form_accountControl");
            assertTrue(permissions.contains("ViewAccounts") && permissions.contains("EditAccounts"), page);
            // No billing contract permission was sent, so its field is absent and shown answers
            // null.
            assertEquals(null, shown(page, "form_billingContractControl"));
        }
    }

    /**
     * Covers asset screens: owner assignment, discovery, the asset form's account selector and
     * exports.
     */
    @Nested
    class Assets {

        @Test
        void anAssetsOwnerIsChosenWithinTheAssetsAccount() throws Exception {
            String name = unique("Asset");
            Long accountId = addAccount(name, "Asset site");
            String resourceId = asset(unique("ws"), accountId, defaultSite(accountId));
            // The owner screen exposes the asset's account id as attr_wsAccId, the account an
            // owner is chosen within.
            String owner = call("GET", "/AssignOwner.do?resourceId=" + resourceId, null).body();
            assertEquals(String.valueOf(accountId), shown(owner, "attr_wsAccId"), owner);
            // Opening the same resource through the workstation screen forwards to its workstation
            // page.
            assertEquals("workstationPage", shown(call("GET", "/WorkstationDef.do?wsId=" + resourceId, null).body(), "attr_forwardName"));

            // The asset form is opened with a department of the asset's own account.
            String asset = call("GET", "/AssetDef.do?assetID=" + resourceId + "&department=" + department(defaultSite(accountId)), null).body();
            // The selector's preselected data contains the account's name.
            assertTrue(shown(asset, "attr_selectedDataForSelect2").contains(name), asset);
            String fresh = call("GET", "/AssetDef.do", null).body();
            // With no asset id the selector holds only the placeholder text.
            assertTrue(shown(fresh, "attr_selectedDataForSelect2").contains("Select an account"), fresh);
        }

        @Test
        void discoveryOffersTheNetworksAndDomainsOfTheChosenAccount() throws Exception {
            Long accountId = addAccount(unique("Scan"), "Scan site");
            Long other = addAccount(unique("Other scan"), "Other scan site");
            call("POST", "/NodeDiscovery.do", form("mode", "add", "name", "10.9." + accountId + ".0", "persistentAccountId", accountId.toString()));
            domain("scan" + accountId + ".example", accountId);
            // domain_network=1 asks for networks and 0 for domains. Both come back in one
            // attribute, printed as a bracketed list.
            String networks = call("GET", "/NodeDiscovery.do?domain_network=1&persistentAccountId=" + accountId, null).body();
            assertEquals("[10.9." + accountId + ".0]", shown(networks, "attr_DomainsList"), networks);
            String domains = call("GET", "/NodeDiscovery.do?domain_network=0&persistentAccountId=" + accountId, null).body();
            assertEquals("[scan" + accountId + ".example]", shown(domains, "attr_DomainsList"), domains);
            // The other account has neither, so its list is "[]".
            assertEquals("[]", shown(call("GET", "/NodeDiscovery.do?domain_network=0&persistentAccountId=" + other, null).body(), "attr_DomainsList"));
        }

        @Test
        void anOwnerIsAssignedOnlyFromTheAssetsAccount() throws Exception {
            Long accountId = addAccount(unique("Owner"), "Owner site");
            Long other = addAccount(unique("Not owner"), "Not owner site");
            String assetId = asset(unique("pc"), accountId, defaultSite(accountId));
            String ours = department(defaultSite(accountId));
            String theirs = department(defaultSite(other));

            // A department of another account is refused with the failure text, and the asset
            // keeps no owner, as the null field below shows.
            String refused = call("POST", "/AssignOwner.do?resourceId=" + assetId, form("department", theirs)).body();
            assertTrue(refused.contains("<p class=\"failureMessages\">The owner is not of the asset's account.</p>"), refused);
            assertEquals(null, shown(call("GET", "/AssignOwner.do?resourceId=" + assetId, null).body(), "form_department"));
            // A department of the asset's own account is accepted without a message being checked.
            call("POST", "/AssignOwner.do?resourceId=" + assetId, form("department", ours));
            assertEquals(ours, shown(call("GET", "/AssignOwner.do?resourceId=" + assetId, null).body(), "form_department"));
            // The asset form refuses the other account's department too, and the owner stays the
            // first one.
            assertTrue(call("POST", "/AssetDef.do?assetID=" + assetId, form("department", theirs)).body().contains("failureMessages"));
            assertEquals(ours, shown(call("GET", "/AssetDef.do?assetID=" + assetId, null).body(), "form_department"));
        }

        @Test
        void anExportOfASiteHasTheAssetsOfTheSitesAccount() throws Exception {
            Long first = addAccount(unique("Export A"), "Export A site");
            Long second = addAccount(unique("Export B"), "Export B site");
            // Assets are named "pc-<account id>", so each account's asset can be told apart in the
            // export.
            asset("pc-" + first, first, defaultSite(first));
            asset("pc-" + second, second, defaultSite(second));
            // The site belongs to the first account while the chosen account is the second. The
            // export follows the site, so only the first account's asset is listed.
            String page = call("GET", "/ExportImport.do?submit=Export&site=" + defaultSite(first) + "&persistentAccountId=" + second, null).body();
            assertEquals("[pc-" + first + "]", shown(page, "attr_exportedAssets"), page);
        }
    }

    /**
     * Covers the CMDB delete of account CIs and CSV imports of accounts and assets.
     */
    @Nested
    class Cmdb {

        @Test
        void deletingAnAccountCIDeletesTheAccountButNeverTheMSPOrganisation() throws Exception {
            HttpResponse<String> added = call("POST", "/AccountDef.do",
                    form("addButton", "Save", "accountName", unique("CI"), "defaultSiteName", "CI site", "supportMailAddress", ""));
            // The add result page also shows the account's CI id and CI type id, which the CMDB
            // list screen needs.
            String accountId = shown(added.body(), "attr_accountID");
            String ciId = shown(added.body(), "attr_ciId");
            String ciTypeId = shown(added.body(), "attr_ciTypeId");

            // Checks CI 1 together with the new account's CI. The expected outcome is that the
            // whole delete is refused.
            call("POST", "/CMDBListView.do?mode=delete&ciTypeId=" + ciTypeId, form("checkbox", "1", "checkbox", ciId));
            String sites = call("GET", "/ListView.do?viewName=AccountSitesListView", null).body();
            assertTrue(sites.contains("<td>" + accountId + "</td>"), "nothing is deleted when the MSP organisation is among the checked");

            // With only the account's CI checked, the account is deleted.
            call("POST", "/CMDBListView.do?mode=delete&ciTypeId=" + ciTypeId, form("checkbox", ciId));
            sites = call("GET", "/ListView.do?viewName=AccountSitesListView", null).body();
            assertFalse(sites.contains("<td>" + accountId + "</td>"), sites);
            // The row for account 1 remains.
            assertTrue(sites.contains("<td>1</td>"), sites);
        }

        @Test
        void anImportedAccountGetsItsDefaultSite() throws Exception {
            String name = unique("Imported");
            // Columns 0 and 1 are the CSV's Account and Site columns, in the order of its header.
            StringBuilder columns = new StringBuilder("otherMapTo=Account&ciTypeId=1&accountName=0&defaultSiteName=1");
            // Each of the fourteen other account fields is given -1 and not a column of the
            // two-column CSV.
            for (String column : List.of("description", "loginURL", "door", "street", "city", "state", "postalCode", "country", "emailId", "phone", "fax", "webURL", "supportEmail", "domainName")) {
                columns.append('&').append(column).append("=-1");
            }
            String done = call("POST", "/ImportCI.do?" + columns, form("csv", "Account,Site\n" + name + "," + name + " HQ\n")).body();
            // Exactly one record succeeds, the single data row.
            assertEquals("1", shown(done, "attr_successRecords"), done);
            String sites = call("GET", "/ListView.do?viewName=AccountSitesListView", null).body();
            // The imported account's row shows its name and its " HQ" site, with some numeric
            // account and site ids.
            assertTrue(sites.matches("(?s).*<td>\\d+</td><td>" + Pattern.quote(name) + "</td><td>\\d+</td><td>" + Pattern.quote(name + " HQ") + "</td>.*"), sites);
        }

        @Test
        void theAccountImportFormIsForAccountCIs() throws Exception {
            String page = call("GET", "/ImportCI.do?from=accountImport", null).body();
            // The account import form sets the requesterImport attribute and offers the account
            // additional fields.
            assertEquals("true", shown(page, "attr_requesterImport"), page);
            assertNotNull(shown(page, "attr_accountAdditionalFields"), page);
        }

        @Test
        void anImportedAssetIsMatchedOnlyWithinTheAccountOfItsSite() throws Exception {
            Long first = addAccount(unique("Import A"), "Import A site");
            Long second = addAccount(unique("Import B"), "Import B site");
            String name = unique("pc").replace(" ", "");
            // Imports the same asset name into the first account once and into the second twice.
            // The second import into the second account must match the existing asset and not add
            // another.
            for (Long account : List.of(first, second, second)) {
                call("POST", "/ImportCI.do?assetName=0&siteId=" + defaultSite(account), form("csv", "Name\n" + name + "\n"));
            }
            for (Long account : List.of(first, second)) {
                // Each account's export lists the name exactly once, so neither account's import
                // matched the other account's asset.
                String page = call("GET", "/ExportImport.do?submit=Export&persistentAccountId=" + account, null).body();
                assertEquals("[" + name + "]", shown(page, "attr_exportedAssets"), page);
            }
        }
    }

    /**
     * Covers the contract screen ContractDef.do, contract imports, AD imports and the licence
     * screen.
     */
    @Nested
    class ContractsAndImports {

        @Test
        void aContractIsSavedInItsAccountAndCoversOnlyItsAssets() throws Exception {
            Long accountId = addAccount(unique("Contract"), "Contract site");
            // The contract is saved with an empty body and takes its account from
            // persistentAccountId.
            String contractId = shown(call("POST", "/ContractDef.do?contractMode=save&persistentAccountId=" + accountId, "").body(), "attr_contractID");
            String page = call("GET", "/ContractDef.do?contractID=" + contractId, null).body();
            assertEquals(String.valueOf(accountId), shown(page, "attr_contractAccountId"), page);
            assertEquals(contractId, shown(page, "attr_contractID"), page);

            Long other = addAccount(unique("Other"), "Other site");
            String ours = unique("server");
            asset(ours, accountId, defaultSite(accountId));
            asset(unique("server"), other, defaultSite(other));
            // The asset list for the contract offers only the server of the contract's own
            // account, not the other account's.
            String assets = call("GET", "/ContractDef.do?contractMode=assets&contractID=" + contractId + "&persistentAccountId=" + accountId, null).body();
            assertEquals("[" + ours + "]", shown(assets, "attr_contractAssets"), assets);
        }

        @Test
        void aContractSavedOnItsScreenIsRenamedWhateverAccountIsChosen() throws Exception {
            Long accountId = addAccount(unique("Edit"), "Edit site");
            // Saved first under the test's account with the name "Old".
            String contractId = shown(call("POST", "/ContractDef.do?contractMode=save&persistentAccountId=" + accountId, form("contractName", "Old")).body(), "attr_contractID");
            // only an import is held to the contract's account
            String page = call("POST", "/ContractDef.do?contractMode=save&persistentAccountId=1", form("contractID", contractId, "contractName", "Renamed")).body();
            // The rename succeeds even though the request names account 1.
            assertEquals("Renamed", shown(page, "attr_contractName"), page);
        }

        @Test
        void aContractShowsItsRenewalsAndTheSubContractsOfTheViewersAccounts() throws Exception {
            // The parent is saved under account 1, and its id is read from attr_cID on the save
            // page.
            String parent = shown(call("POST", "/ContractDef.do?contractMode=save&persistentAccountId=1", form("contractName", "Parent")).body(), "attr_cID");
            call("POST", "/ContractDef.do?contractMode=save&persistentAccountId=1", form("contractName", "Own child", "parentContractID", parent));
            Long other = addAccount(unique("Sub"), "Sub site");
            // A second child is saved under a different account with the same parent.
            call("POST", "/ContractDef.do?contractMode=save&persistentAccountId=" + other, form("contractName", "Other child", "parentContractID", parent));
            // renewCO renews the parent under the new name. The answer lists the renewal and every
            // child, whichever account each child is in.
            String page = call("POST", "/ContractDef.do?contractMode=renewCO", form("contractID", parent, "contractName", "Parent renewed")).body();
            assertEquals("[Parent renewed]", shown(page, "attr_renewedContracts"), page);
            assertEquals("[Own child, Other child]", shown(page, "attr_childContracts"), page);
            String key = technician(unique("contracts").replace(" ", "")).getString("technicianKey");
            // Opened with the key of an account 1 technician who has only site 2, the parent shows
            // only the child of his own account.
            page = call("GET", "/ContractDef.do?contractID=" + parent, null, key).body();
            assertEquals("[Own child]", shown(page, "attr_childContracts"), page);
        }

        @Test
        void anImportedContractGoesToTheAccountOfItsRowAndIsRefusedToAnother() throws Exception {
            String name = unique("Support");
            String acme = unique("Acme");
            // Three data rows hold one contract name: the first for a new account name, the second
            // for the MSP organisation, the third for the first account name again.
            String csv = "Name,Account\n" + name + "," + acme + "\n" + name + ",MSP Organization\n" + name + "," + acme;
            String page = call("POST", "/ImportContract.do", form("csv", csv, "contractName", "Name", "account", "Account", "account_import", "fromXLS")).body();
            // Two of the three rows are imported, and the refused row is reported by the row
            // number the screen gives.
            assertEquals("2", shown(page, "attr_importedRecords"), page);
            assertTrue(page.contains("<p class=\"failureMessages\">Row 2: The contract is already associated with an account.</p>"), page);
        }

        @Test
        void importingFromADOffersTheAccountsDomains() throws Exception {
            Long accountId = addAccount(unique("AD"), "AD site");
            domain("corp" + accountId + ".example", accountId);
            // The AD import view preselects the account from accId and offers only that account's
            // domain.
            String page = call("GET", "/ImportADUser.do?operation=view&accId=" + accountId, null).body();
            assertEquals(String.valueOf(accountId), shown(page, "attr_selectOrg"), page);
            assertEquals("[corp" + accountId + ".example]", shown(page, "attr_domainList"), page);
        }

        @Test
        void theLicenceAgreementScreenOpens() throws Exception {
            // The licence screen answers 200 and forwards to the licence agreement page.
            HttpResponse<String> r = call("GET", "/LicenseAgreement.do", null);
            assertEquals(200, r.statusCode());
            assertEquals("licenseAgreementPage", shown(r.body(), "attr_forwardName"));
        }
    }

    /**
     * Covers request screens: job sheet printing, purchase order access, dependencies, worklog
     * billing and the IIF export.
     */
    @Nested
    class Requests {

        @Test
        void theJobSheetOfARequestIsPrintedWithTheRequestsValues() throws Exception {
            Long accountId = addAccount(unique("Job"), "Job site");
            String requestId = request("Printer jams", accountId);
            // the default job sheet of the seed
            String page = call("GET", "/WorkOrder.do?woMode=jobSheetPrintWO&woID=" + requestId, null).body();
            assertEquals("printPreviewPage", shown(page, "attr_forwardName"), page);
            // The preview text joins the request id and subject in a fixed form.
            assertEquals("Job sheet of request " + requestId + ": Printer jams", shown(page, "attr_PrintPreview"), page);
        }

        @Test
        void aPurchaseOrderOfAnotherAccountIsRefusedToATechnicianOutsideIt() throws Exception {
            Long accountId = addAccount(unique("PO"), "PO site");
            String poId = purchaseOrder(accountId);
            // The technician has only site 2, so the purchase order's account isn't his.
            JSONObject tech = technician(unique("po"));
            long techId = tech.getLong("technicianId");
            String techKey = tech.getString("technicianKey");

            String path = "/WOToPOAssociationList.do?purchaseOrderID=" + poId;
            // Both listing and associating answer AuthError for him, while the default caller
            // reaches the list.
            assertEquals("AuthError", shown(call("GET", path, null, techKey).body(), "attr_forwardName"));
            assertEquals("AuthError", shown(call("POST", "/WorkOrderToPurchaseOrder.do", form("operation", "associate_po", "checkbox", poId), techKey).body(), "attr_forwardName"));
            assertEquals("woToPOList", shown(call("GET", path, null).body(), "attr_forwardName"));

            addSite(techId, accountId);
            // Once addSite gives him the account's default site, the same list opens for him.
            assertEquals("woToPOList", shown(call("GET", path, null, techKey).body(), "attr_forwardName"));
        }

        private String purchaseOrder(Long accountId) throws Exception {
            // The purchase order references only an account, which is enough for the access checks
            // in this group.
            return add("purchase_orders", new JSONObject().put("account", Http.ref(accountId.toString())));
        }

        @Test
        void aPurchaseOrderIsApprovedOnlyByATechnicianOfItsAccount() throws Exception {
            Long accountId = addAccount(unique("POA"), "POA site");
            String poId = purchaseOrder(accountId);
            long techId = technician(unique("poa")).getLong("technicianId");
            // The approver is given by id as a string, and the same body is posted twice.
            JSONObject approval = new JSONObject().put("purchase_approval", new JSONObject().put("approver", new JSONObject().put("id", String.valueOf(techId))));
            JSONObject refused = Http.v3("POST", "purchase_orders/" + poId + "/approvals", approval);
            // The refusal is tied to the approver field in the first message of the response
            // status.
            assertEquals("approver", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).optString("field"), refused.toString());

            addSite(techId, accountId);
            JSONObject added = Http.v3("POST", "purchase_orders/" + poId + "/approvals", approval);
            // After addSite the approver belongs to the account, and the approval succeeds.
            assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
        }

        @Test
        void requestDependenciesOpenOnlyForARequestTheUserMaySee() throws Exception {
            Long accountId = addAccount(unique("Dep"), "Dep site");
            String requestId = request("Depends", accountId);
            assertEquals("requestDependencies", shown(call("GET", "/AssoDependencyRequest.do?WorkorderId=" + requestId, null).body(), "attr_forwardName"));
            // An id one million above the new request's is expected to answer AuthError, like any
            // request the user can't see.
            assertEquals("AuthError", shown(call("GET", "/AssoDependencyRequest.do?WorkorderId=" + (Long.parseLong(requestId) + 1000000), null).body(), "attr_forwardName"));
        }

        @Test
        void aWorklogIsMarkedBillableFromTheWorklogList() throws Exception {
            Long accountId = addAccount(unique("Worklog"), "Worklog site");
            String path = "requests/" + request("Billable work", accountId) + "/worklogs";
            // The worklog starts as not billable and runs from 0 to 3600000 ms, one hour.
            String worklogId = Http.v3("POST", path, Http.in("request_worklog", new JSONObject().put("is_billable", false)
                    .put("start_time", new JSONObject().put("value", "0")).put("end_time", new JSONObject().put("value", "3600000")))).getJSONObject("request_worklog").getString("id");
            // The Billable action of the worklog list is applied to the checked worklog.
            String answer = call("POST", "/WorkLogListView.do", form("action", "Billable", "checkbox", worklogId)).body();
            assertTrue(answer.contains("<status>200</status>"), answer);
            JSONObject worklog = Http.v3("GET", path + "/" + worklogId, null);
            // The V3 read shows the flag set, so the list's action really changed the stored
            // worklog.
            assertTrue(worklog.getJSONObject("request_worklog").getBoolean("is_billable"), worklog.toString());
        }

        @Test
        void checkedWorklogsExportToAnIIFFileOfTheirCharges() throws Exception {
            String name = unique("Iif");
            String requestId = request("Exported work", addAccount(name, "Iif site"));
            // A worklog type named "<account name> visit", whose name appears in each exported
            // line.
            String type = Http.v3("POST", "worklog_types", Http.in("worklog_type", new JSONObject().put("name", name + " visit"))).getJSONObject("worklog_type").getString("id");
            // Collects ",id1,id2", and the leading comma is dropped with substring(1) when
            // posting.
            String checked = "";
            for (String start : new String[]{"0", "7200000"}) {
                // Starts of 0 and 7200000 ms each with 5400000 ms added give two 90-minute
                // worklogs, which export as "01:30".
                checked += "," + Http.v3("POST", "requests/" + requestId + "/worklogs", Http.in("request_worklog", new JSONObject().put("is_billable", true).put("worklog_type", new JSONObject().put("id", type))
                        .put("start_time", new JSONObject().put("value", start)).put("end_time", new JSONObject().put("value", Long.parseLong(start) + 5400000)))).getJSONObject("request_worklog").getString("id");
            }
            HttpResponse<String> file = call("POST", "/WorkLogIIFExport.do", form("checkbox", checked.substring(1)));
            // The download's file name ends in .iif, with the closing quote of the
            // Content-Disposition header.
            assertTrue(file.headers().firstValue("Content-Disposition").orElse("").endsWith(".iif\""), file.headers().toString());
            String[] rows = file.body().split("\n");
            // Three lines: a first line followed by one line for each of the two worklogs.
            assertEquals(3, rows.length, file.body());
            for (int i = 1; i < 3; i++) {
                // Each line holds tab-separated quoted fields: the account name, the technician
                // "administrator", the worklog type, the duration, and "RequestID:" with the id
                // and subject.
                assertTrue(rows[i].contains("\"" + name + "\"\t\"administrator\"\t\"" + name + " visit\"\t\"01:30\"\t\"RequestID:" + requestId + " Exported work\""), rows[i]);
            }
            // With nothing checked, the export answers the plain text "empty".
            assertEquals("empty", call("POST", "/WorkLogIIFExport.do", form("checkbox", "")).body());
        }
    }

    /**
     * Covers SAML and two-factor sign-in settings and how they apply per account.
     */
    @Nested
    class Logins {

        @Test
        void anAccountIsExcludedFromSAMLLogin() throws Exception {
            String name = unique("Saml");
            Long accountId = addAccount(name, "Saml site");
            // Accounts are sent as JSON array text, so for account 42 this is "[42]".
            String saved = call("POST", "/SamlSettings.do", form("method", "excludeAccounts", "accounts", "[" + accountId + "]")).body();
            assertEquals("success", new JSONObject(saved).getString("status"));
            JSONArray excluded = new JSONObject(call("GET", "/SamlSettings.do?method=excludeAccounts", null).body()).getJSONArray("accounts");
            // Exactly one account is excluded, which assumes no other test leaves an exclusion
            // behind.
            assertEquals(1, excluded.length(), excluded.toString());
            assertEquals(accountId.longValue(), excluded.getJSONObject(0).getLong("id"));
            // SAML labels the excluded account under "text", while the two-factor exclusion below
            // uses "name".
            assertEquals(name, excluded.getJSONObject(0).getString("text"));
        }

        @Test
        void aFirstSamlSignInAddsTheUserInTheAccountOfItsServiceProvider() throws Exception {
            Long accountId = addAccount(unique("Saml user"), "Saml user site");
            JSONObject added = new JSONObject(call("POST", "/SamlSettings.do", form("method", "addSP", "name", unique("IdP"))).body());
            assertEquals("success", added.getString("status"), added.toString());
            // The new service provider's id selects it in the sign-in servlet's path.
            String sp = String.valueOf(added.getLong("id"));
            String signIn = "/SamlResponseServlet/?id=" + sp;
            String user = unique("jo").replace(" ", "") + "@corp.example";
            // Provider 0 isn't set up, and the answer names it in the message.
            assertEquals("Service provider 0 is not set up", new JSONObject(call("POST", "/SamlResponseServlet/?id=0", form("NameID", user), null).body()).getString("message"));
            // A provider that exists but isn't yet enabled answers 403.
            assertEquals(403, call("POST", signIn, form("NameID", user), null).statusCode(), "not enabled yet");
            // Saving the provider with the account gives it that account. Enabling it then opens
            // its sign-in.
            call("POST", "/SamlSettings.do", form("method", "saveIdp", "id", sp, "accounts", "[" + accountId + "]"));
            assertEquals("success", new JSONObject(call("POST", "/SamlSettings.do", form("method", "enable", "id", sp)).body()).getString("status"));

            // The first sign-in adds the user and carries first_name, which ends up on the
            // requester.
            JSONObject first = new JSONObject(call("POST", signIn, form("NameID", user, "first_name", "Jo"), null).body());
            assertTrue(first.getBoolean("added"), first.toString());
            JSONObject requester = Http.v3("GET", "requesters/" + first.getLong("user_id"), null).getJSONObject("requester");
            // The new requester is in the provider's account.
            assertEquals(String.valueOf(accountId), requester.getJSONObject("account").getString("id"), requester.toString());
            assertEquals("Jo", requester.getString("first_name"));
            // The same NameID again adds nobody and answers the same user id.
            JSONObject again = new JSONObject(call("POST", signIn, form("NameID", user), null).body());
            assertFalse(again.getBoolean("added"));
            assertEquals(first.getLong("user_id"), again.getLong("user_id"));
        }

        /** SAML turned on as a whole (no id) turns on each service provider's sign-on, whose mapping MSPSamlUtil had cached. */
        @Test
        void samlTurnedOnAsAWholeOpensAServiceProvidersSignOn() throws Exception {
            Long accountId = addAccount(unique("Saml all"), "Saml all site");
            String sp = String.valueOf(new JSONObject(call("POST", "/SamlSettings.do", form("method", "addSP", "name", unique("IdP"))).body()).getLong("id"));
            call("POST", "/SamlSettings.do", form("method", "saveIdp", "id", sp, "accounts", "[" + accountId + "]"));
            String signIn = "/SamlResponseServlet/?id=" + sp;
            // The provider has an account but isn't enabled, so the sign-in is refused.
            assertEquals(403, call("POST", signIn, form("NameID", "al@corp.example"), null).statusCode());
            // No id is sent, which turns SAML on as a whole.
            call("POST", "/SamlSettings.do", form("method", "enable"));
            assertEquals(200, call("POST", signIn, form("NameID", "al@corp.example"), null).statusCode());
        }

        @Test
        void aServiceProvidersSettingsShowItsAccountsAndItsOwnMetadataLink() throws Exception {
            Long accountId = addAccount(unique("Saml settings"), "Saml settings site");
            String sp = serviceProviderOf(accountId);
            JSONObject settings = new JSONObject(call("GET", "/SamlSettings.do?id=" + sp, null).body());
            // Names made by serviceProviderOf start with "IdP", and the provider must come back
            // enabled.
            assertTrue(settings.getString("name").startsWith("IdP") && settings.getBoolean("enabled"), settings.toString());
            assertEquals(accountId.longValue(), settings.getJSONArray("accounts").getJSONObject(0).getLong("id"));
            // The metadata link ends with the provider's own id.
            assertTrue(settings.getString("metadata_url").endsWith("/SamlMetadata?id=" + sp), settings.toString());
        }

        /** A service provider serving a new account, its sign-on on; answers its id. */
        String serviceProviderOf(Long accountId) throws Exception {
            String sp = String.valueOf(new JSONObject(call("POST", "/SamlSettings.do", form("method", "addSP", "name", unique("IdP"))).body()).getLong("id"));
            call("POST", "/SamlSettings.do", form("method", "saveIdp", "id", sp, "accounts", "[" + accountId + "]"));
            call("POST", "/SamlSettings.do", form("method", "enable", "id", sp));
            return sp;
        }

        @Test
        void anAccountsLoginPageStartsItsSamlSignInAndHidesThePasswordFormWhenAsked() throws Exception {
            // Two accounts get login URLs "saml" plus eight UUID characters, and only the first
            // gets a provider.
            String[] loginUrls = new String[2];
            Long[] accounts = new Long[2];
            for (int i = 0; i < 2; i++) {
                loginUrls[i] = "saml" + UUID.randomUUID().toString().substring(0, 8);
                accounts[i] = Long.valueOf(add("accounts", new JSONObject().put("name", unique("Saml page")).put("loginurl", loginUrls[i])));
            }
            String sp = serviceProviderOf(accounts[0]);
            // Each account's login page is reached at "/<login url>/" and answers JSON, called
            // with a null fourth argument.
            JSONObject page = new JSONObject(call("GET", "/" + loginUrls[0] + "/", null, null).body());
            assertTrue(page.getString("saml_url").endsWith("/SamlRequestServlet?id=" + sp), page.toString());
            assertFalse(page.getBoolean("login_form_collapsed"));
            HttpResponse<String> start = call("GET", "/SamlRequestServlet?id=" + sp, null, null);
            // Starting the sign-in redirects with 302 to a location carrying a SAMLRequest query.
            assertEquals(302, start.statusCode());
            assertTrue(start.headers().firstValue("Location").orElse("").contains("?SAMLRequest="), start.headers().toString());
            // hideLoginForm for the provider collapses the password form on its account's login
            // page.
            call("POST", "/SamlSettings.do", form("method", "hideLoginForm", "id", sp, "hide", "true"));
            assertTrue(new JSONObject(call("GET", "/" + loginUrls[0] + "/", null, null).body()).getBoolean("login_form_collapsed"));
            page = new JSONObject(call("GET", "/" + loginUrls[1] + "/", null, null).body());
            // The second account has no provider, so it has no SAML link and its form stays open.
            assertTrue(page.isNull("saml_url") && !page.getBoolean("login_form_collapsed"), page.toString());
        }

        @Test
        void aSignOnsAccountClaimMustNameAnAccountOfItsProvider() throws Exception {
            String other = unique("Saml other");
            // A provider serving another account, whose name is then claimed below.
            serviceProviderOf(addAccount(other, "Saml other site"));
            String own = unique("Saml own");
            String sp = serviceProviderOf(addAccount(own, "Saml own site"));
            // The claim names an account served by a different provider, so the sign-in is refused
            // with 403.
            HttpResponse<String> refused = call("POST", "/SamlResponseServlet/?id=" + sp, form("NameID", unique("eve").replace(" ", "") + "@corp.example", "account", other), null);
            assertEquals(403, refused.statusCode());
            assertEquals("The claim account is not accepted for this service provider", new JSONObject(refused.body()).getString("message"));
            JSONObject accepted = new JSONObject(call("POST", "/SamlResponseServlet/?id=" + sp, form("NameID", unique("ann").replace(" ", "") + "@corp.example", "account", own), null).body());
            assertEquals("success", accepted.getString("status"), accepted.toString());
            // A claim naming the provider's own account signs in, and the new requester is in that
            // account.
            assertEquals(own, Http.v3("GET", "requesters/" + accepted.getLong("user_id"), null).getJSONObject("requester").getJSONObject("account").getString("name"));
        }

        @Test
        void anAccountIsExcludedFromTwoFactorLogin() throws Exception {
            String name = unique("Tfa");
            Long accountId = addAccount(name, "Tfa site");
            String saved = call("POST", "/AccountTFA.do", form("method", "excludeAccounts", "accounts", "[" + accountId + "]")).body();
            assertEquals("success", new JSONObject(saved).getString("status"));
            JSONArray excluded = new JSONObject(call("GET", "/AccountTFA.do?method=excludeAccounts", null).body()).getJSONArray("accounts");
            // As with SAML, exactly one excluded account is expected in the list.
            assertEquals(1, excluded.length(), excluded.toString());
            assertEquals(accountId.longValue(), excluded.getJSONObject(0).getLong("id"));
            assertEquals(name, excluded.getJSONObject(0).getString("name"));
        }

        @Test
        void aTwoFactorConfigIsSavedForAnAccountAndReadBack() throws Exception {
            String name = unique("Tfa config");
            Long accountId = addAccount(unique("Tfa"), "Tfa site");
            JSONObject saved = new JSONObject(call("POST", "/AccountTFA.do", form("method", "saveTFA", "name", name, "isDefault", "false",
                    "isEnabled", "true", "accounts", "[" + accountId + "]", "modes", "TFA_GOOGLE_AUTHENTICATOR")).body());
            assertEquals("success", saved.getString("status"), saved.toString());
            // The saved ID is read back, and the details come with upper-case keys.
            JSONObject config = new JSONObject(call("GET", "/AccountTFA.do?method=getTFAConfigDetails&tfaId=" + saved.getLong("ID"), null).body());
            assertEquals(name, config.getString("NAME"));
            assertEquals("TFA_GOOGLE_AUTHENTICATOR", config.getString("MODES"));
            assertTrue(config.getBoolean("ISENABLED"));
            assertEquals(1, config.getJSONArray("ACCOUNTS").length(), config.toString());
            assertEquals(accountId.longValue(), config.getJSONArray("ACCOUNTS").getJSONObject(0).getLong("id"));
        }

        @Test
        void signingInAsksTheFactorsAndAccessRuleOfTheUsersAccount() throws Exception {
            // Each of the two accounts gets its own mode, by index: the first the authenticator
            // app, the second backup codes.
            String[] modes = {"TFA_GOOGLE_AUTHENTICATOR", "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR"};
            String[] names = new String[2];
            String[] logins = new String[2];
            for (int i = 0; i < 2; i++) {
                names[i] = unique("Tfa rule");
                logins[i] = unique("ann");
                Long accountId = addAccount(unique("Tfa"), "Tfa site");
                // One requester per account, each with a login name unique to the loop pass.
                Http.v3("POST", "requesters", Http.in("requester", new JSONObject().put("first_name", "Ann").put("login_name", logins[i]).put("password", "pw").put("account", Http.ref(String.valueOf(accountId)))));
                call("POST", "/AccountTFA.do", form("method", "saveTFA", "name", names[i], "isDefault", "false",
                        "isEnabled", "true", "accounts", "[" + accountId + "]", "modes", modes[i]));
            }
            // Two-factor sign-in is turned on as a whole after both configurations exist.
            call("POST", "/AccountTFA.do", form("method", "setTFAStatus", "status", "enable"));
            // MFA settings with trust not allowed. They are posted once, without naming an account
            // or rule.
            String mfa = new JSONObject().put("data", new JSONObject().put("attributes", new JSONObject()
                    .put("is_mfa_enabled", true).put("is_mfa_trust_allowed", false).put("action_not_enrolled", 1))).toString();
            call("POST", "/TwoFactorAuth.do", form("data", mfa));

            for (int i = 0; i < 2; i++) {
                // Both sign-ins ask about modes[0]. Only the first account has that mode, so only
                // i == 0 reports it enabled.
                JSONObject signIn = new JSONObject(call("GET", "/TwoFactorAuth.do?" + form("loginName", logins[i], "domainName", "-", "module", "Requests", "mode", modes[0]), null).body());
                assertTrue(signIn.getBoolean("tfa_enabled"), signIn.toString());
                // Each account lists its own single provider.
                assertEquals("[{\"PAM_MODULE_NAME\":\"" + modes[i] + "\"}]", signIn.getJSONArray("providers").toString());
                assertEquals(i == 0, signIn.getBoolean("mode_enabled"), "the factor asked about is the first account's");
                assertEquals(i == 1, signIn.getBoolean("backup_codes"), "backup codes are the second account's factor");
                assertTrue(signIn.getBoolean("mfa_configured"), "the account's own access rule got the MFA settings");
                assertEquals(names[i], signIn.getString("access_rule"), "each account's own rule");
                assertTrue(signIn.getBoolean("tfa_configured"), signIn.toString());
            }
            JSONArray settingsRules = new JSONObject(call("GET", "/TwoFactorAuth.do", null).body()).getJSONArray("data");
            // The account rules don't show up in the MFA settings list, which holds only one rule.
            assertEquals(1, settingsRules.length(), "the MFA settings list the global rule only: " + settingsRules);
        }

        @Test
        void aServiceProviderMadeTheDefaultTakesThatPlaceFromTheFormerDefault() throws Exception {
            String[] sps = new String[2];
            for (int i = 0; i < 2; i++) {
                sps[i] = String.valueOf(new JSONObject(call("POST", "/SamlSettings.do", form("method", "addSP", "name", unique("IdP"))).body()).getLong("id"));
                // Both providers are saved as default one after the other.
                call("POST", "/SamlSettings.do", form("method", "saveIdp", "id", sps[i], "isDefault", "true"));
            }
            JSONObject former = new JSONObject(call("GET", "/SamlSettings.do?id=" + sps[0], null).body());
            call("POST", "/SamlSettings.do", form("method", "saveIdp", "id", sps[1], "isDefault", "false", "accounts", "[" + addAccount(unique("Saml default"), "Saml default site") + "]"));
            // The first provider, read after the loop, is no longer the default.
            assertFalse(former.getBoolean("isDefault"), former.toString());
        }
    }

    /**
     * Covers dashboard widgets, projects, endpoint manager calls, field form rules, surveys and
     * account CI fields.
     */
    @Nested
    class Screens {

        @Test
        void theDashboardLeavesASiteOfAnotherAccount() throws Exception {
            Long first = addAccount(unique("Dash A"), "Dash A site");
            Long second = addAccount(unique("Dash B"), "Dash B site");
            String site = String.valueOf(defaultSite(first));
            // A site of the chosen account stays selected on the dashboard.
            assertEquals(site, shown(call("GET", "/DashBoard.do?persistentAccountId=" + first + "&site=" + site, null).body(), "attr_dashboardSite"));
            // The second account is chosen with no site sent, and the dashboard's site comes out
            // as "0".
            assertEquals("0", shown(call("GET", "/DashBoard.do?persistentAccountId=" + second, null).body(), "attr_dashboardSite"));
        }

        @Test
        void theTechniciansWidgetCountsTheTechniciansOfTheAccountsSites() throws Exception {
            Long first = addAccount(unique("Widget A"), "Widget A site");
            Long second = addAccount(unique("Widget B"), "Widget B site");
            // Two technicians at the first account's site and one at the second's.
            for (Long site : List.of(defaultSite(first), defaultSite(first), defaultSite(second))) {
                add("technicians", new JSONObject().put("first_name", "Tech").put("account", Http.ref("1")).put("associated_sites", new JSONArray().put(Http.ref(site.toString()))));
            }
            JSONObject chart = new JSONObject(call("GET", "/DashBoard.do?widgetId=Tech_Assoc&persistentAccountId=" + first, null).body());
            // The widget counts the first account's two.
            assertEquals("2", chart.getJSONObject("Data").getString("Technicians"), chart.toString());
        }

        @Test
        void theManagedAssetsWidgetCountsTheAssetsOfITProducts() throws Exception {
            Long accountId = addAccount(unique("Managed"), "Managed site");
            // The count is read before and after, since other tests may already have added assets
            // to this widget's count.
            int before = Integer.parseInt(widget("Assets_Managed", accountId, Http.ADMIN_KEY, "Managed assets"));
            // 1 and 5: the seed's product types Workstation (IT) and Furniture (not IT)
            for (String type : List.of("1", "5")) {
                // One product of each of the two types, each with an asset in the account.
                String product = add("products", new JSONObject().put("name", unique("Model")).put("product_type", Http.ref(type)));
                add("assets", new JSONObject().put("name", unique("item")).put("componentid", Long.parseLong(product))
                        .put("site", Http.ref(defaultSite(accountId).toString())).put("account", Http.ref(accountId.toString())));
            }
            // Only the asset of the IT product adds to the count, so it rises by exactly one.
            assertEquals(String.valueOf(before + 1), widget("Assets_Managed", accountId, Http.ADMIN_KEY, "Managed assets"));
        }

        @Test
        void theDashboardOfAnAccountOffersItsSitesAndCountsItsRequestsAndTasks() throws Exception {
            Long first = addAccount(unique("Dash C"), "Dash C site");
            Long second = addAccount(unique("Dash D"), "Dash D site");
            // The first account gets two requests and the second one.
            for (Long account : List.of(first, first, second)) {
                request("Printer", account);
            }
            // The first account gets one task and the second two, which is the reverse split.
            for (Long account : List.of(first, second, second)) {
                add("tasks", new JSONObject().put("title", "Check").put("site", Http.ref(defaultSite(account).toString())));
            }
            String page = call("GET", "/DashBoard.do?site=0&persistentAccountId=" + first, null).body();
            // The site choices are printed as a map holding only the first account's default site
            // and its name.
            assertEquals("{" + defaultSite(first) + "=Dash C site}", shown(page, "attr_dashboardSites"), page);
            // Counts for the first account: two requests and one task.
            assertEquals("2", widget("Requests", first, Http.ADMIN_KEY));
            assertEquals("1", widget("Tasks", first, Http.ADMIN_KEY));
        }

        @Test
        void aRequesterAllowedToViewHisAccountsRequestsCountsThemOnTheDashboard() throws Exception {
            Long accountId = addAccount(unique("Dash E"), "Dash E site");
            request("Printer", accountId);
            add("tasks", new JSONObject().put("title", "Check").put("site", Http.ref(defaultSite(accountId).toString())));
            String login = unique("poc").replace(" ", "");
            // 1002: the seed's point-of-contact role, which sees the requests of his account
            add("requesters", new JSONObject().put("first_name", "Pat").put("login_name", login).put("password", "pw").put("account", Http.ref(accountId.toString()))
                    .put("associated_roles", new JSONArray().put(Http.ref("1002"))).put("requester_allowed_to_view", 3));
            String key = Http.signIn(login, "pw").getJSONObject("details").getString("technicianKey");
            // Read with the requester's own key, each widget counts the one request and the one
            // task of his account.
            assertEquals("1", widget("Requests", accountId, key));
            assertEquals("1", widget("Tasks", accountId, key));
        }

        @Test
        void theRequestFlowWidgetCountsThisMonthsRequests() throws Exception {
            request("Printer", addAccount(unique("Dash F"), "Dash F site"));
            // persistentAccountId=0 with type this_year. The chart maps short month names to
            // arrays of counts.
            JSONObject chart = new JSONObject(call("GET", "/DashBoard.do?widgetId=RequestFlow&type=this_year&persistentAccountId=0", null).body());
            // The month key is built in the test's default locale, so it must match the locale of
            // the chart's labels.
            String month = java.util.Calendar.getInstance().getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.SHORT, java.util.Locale.getDefault());
            // The request just added makes the current month's first count at least one.
            assertTrue(Integer.parseInt(chart.getJSONObject("MSColumn3DDataProperties").getJSONArray(month).getString(0)) > 0, chart.toString());
        }

        private String widget(String name, Long accountId, String key) throws Exception {
            // The label read from the chart defaults to the widget's own name.
            return widget(name, accountId, key, name);
        }

        private String widget(String name, Long accountId, String key, String label) throws Exception {
            // The widget answers JSON whose Data object maps labels to counts as strings.
            JSONObject chart = new JSONObject(call("GET", "/DashBoard.do?widgetId=" + name + "&persistentAccountId=" + accountId, null, key).body());
            return chart.getJSONObject("Data").getString(label);
        }

        @Test
        void aProjectIsShownWithItsAccount() throws Exception {
            String name = unique("Project");
            Long accountId = addAccount(name, "Project site");
            String projectId = add("projects", new JSONObject().put("title", "Move").put("account", Http.ref(accountId.toString())));
            String page = call("GET", "/Project.do?submitaction=ViewProject&projectid=" + projectId, null).body();
            // The project view shows the name of its account.
            assertEquals(name, shown(page, "attr_ProjectAccountName"), page);
        }

        @Test
        void aProjectAddedOnTheScreenKeepsItsAccountWhenSavedWithoutOne() throws Exception {
            Long accountId = addAccount(unique("Screen project"), "Screen project site");
            // The project is added on the screen under the chosen account, and its id is read from
            // the form.
            String added = call("POST", "/Project.do", form("submitaction", "AddNew", "title", "Move", "persistentAccountId", accountId.toString())).body();
            String projectId = shown(added, "form_projectid");
            // The update names no account.
            String saved = call("POST", "/Project.do", form("submitaction", "UpdateProject", "projectid", projectId, "title", "Moved")).body();
            assertEquals("Moved", shown(saved, "form_title"), saved);
            // The project still holds the account it was added under.
            assertEquals(accountId.toString(), shown(saved, "form_accountId"), saved);
        }

        @Test
        void aRequesterAddsProjectsInHisAccountAndMayNotOpenAnotherAccountsProject() throws Exception {
            String name = unique("Requester projects");
            Long accountId = addAccount(name, "Requester projects site");
            String login = unique("rp").replace(" ", "");
            // A requester of the account, who signs in with the fixed password.
            add("requesters", new JSONObject().put("name", "Rita").put("login_name", login).put("password", "pw").put("account", Http.ref(accountId.toString())));
            String key = Http.signIn(login, "pw").getJSONObject("details").getString("technicianKey");
            // Added with his key and no account sent, the project lands in his account, as its
            // shown account name proves.
            String page = call("POST", "/Project.do", form("submitaction", "AddNew", "title", "Own"), key).body();
            assertEquals(name, shown(page, "attr_ProjectAccountName"), page);
            // A project of account 1, which isn't his.
            String other = add("projects", new JSONObject().put("title", "Other").put("account", Http.ref("1")));
            page = call("GET", "/Project.do?submitaction=ViewProject&projectid=" + other, null, key).body();
            // Opening it answers the AuthError page, and no project title is shown.
            assertTrue(page.contains("<title>AuthError</title>") && shown(page, "form_title") == null, page);
        }

        @Test
        void theProjectListOfAnAccountHasOnlyItsProjects() throws Exception {
            Long first = addAccount(unique("Proj A"), "Proj A site");
            Long second = addAccount(unique("Proj B"), "Proj B site");
            for (Long account : List.of(first, second)) {
                add("projects", new JSONObject().put("title", "Move " + account).put("account", Http.ref(account.toString())));
            }
            String page = call("GET", "/Project.do?submitaction=ProjectList&persistentAccountId=" + first, null).body();
            // Only the first account's project is listed, printed as a bracketed list.
            assertEquals("[Move " + first + "]", shown(page, "attr_projects"), page);
        }

        @Test
        void theEndpointManagerIsReportedStoppedWhenItCannotBeReached() throws Exception {
            String answer = call("GET", "/DCMSP.do?operation=getdccusid&accountID=1", null).body();
            // With account 1 the screen answers this plain text when it can't reach the endpoint
            // manager.
            assertEquals("The endpoint manager is not running.", answer);
        }

        @Test
        void dcSoftwarePackagesAreClearedWhenTheEndpointManagerGivesNoCustomerMappings() throws Exception {
            // The package row is written to the database directly, then must appear in the list
            // before the sync.
            insert("DCSoftwareInfo", "SOFTWAREID", 530001L, "SOFTWARENAME", "Old package");
            assertTrue(call("GET", "/DCSoftware.do?operation=list", null).body().contains("Old package"));
            // MSPDCFormUtil clears the stored packages, then needs each package's customers from the DC
            assertEquals("false", call("POST", "/DCSoftware.do", form("operation", "sync", "softwareId", "530002", "softwareName", "New package")).body());
            String list = call("GET", "/DCSoftware.do?operation=list", null).body();
            // After the sync, neither the old package nor the sent one is listed.
            assertFalse(list.contains("Old package") || list.contains("New package"), list);
        }

        @Test
        void anOffice365DomainSavedWhileWorkingInAnAccountBelongsToTheMSPOrganisation() throws Exception {
            Long accountId = addAccount(unique("O365"), "O365 site");
            String name = unique("tenant").replace(" ", "") + ".example";
            JSONObject saved = new JSONObject(call("POST", "/O365Settings.do?persistentAccountId=" + accountId, form("operation", "saveDomain", "name", name)).body());
            JSONObject domain = Http.v3("GET", "domains/" + saved.get("id"), null).getJSONObject("domain");
            assertEquals(name, domain.getString("name"));
            assertEquals("1", domain.getJSONObject("account").getString("id"), domain.toString());
        }

        @Test
        void theDCTechnicianSyncGivesTheTechnicianTheRoleOfHisDCRole() throws Exception {
            // A role named DCGuest is added first.
            assertNotNull(shown(call("POST", "/RoleDef.do", form("addButton", "Save", "roleName", "DCGuest")).body(), "attr_roleID"));
            String login = unique("dc");
            long techId = technician(login).getLong("technicianId");
            // The sync answers "true" for the technician and the role name.
            assertEquals("true", call("POST", "/DCTechnicianSync.do", form("userID", String.valueOf(techId), "role", "DCGuest")).body());
            // MSPDCTechnicianUtil finds the role by its name
            assertEquals(List.of("DCGuest"), Http.signIn(login, "pw").getJSONObject("details").getJSONObject("permissions").getJSONArray("roles").toList());
        }

        @Test
        void aDCUserSyncGoesThroughTheMSPClass() throws Exception {
            // A technician with no role, whose id is sent to the sync.
            long techId = technician(unique("dcsync")).getLong("technicianId");
            // MSPDCBundlingUtil: with the endpoint manager not running, the user goes to the backlog and the sync stops
            assertEquals("FAILURE_STOPSYNC", call("POST", "/DCTechnicianSync.do", form("operation", "syncToDC", "userID", String.valueOf(techId))).body());
        }

        @Test
        void anAccountCIFieldIsAddedAndListed() throws Exception {
            String field = unique("Tier").replace(" ", "");
            // An account CI field with a single-line CHAR type and the default "Gold".
            HttpResponse<String> r = call("POST", "/AccountCIAdditionalFields.do",
                    form("mode", "add", "fieldName", field, "ciType", "Account", "fieldType", "single-line", "dataType", "CHAR", "singleLineDefaultValue", "Gold"));
            // The add stays on the account CI field page.
            assertEquals("AccountCIAddFieldPage", shown(r.body(), "attr_forwardName"), r.body());
            String list = call("GET", "/ListView.do?viewName=AccountAdditionalFieldListView", null).body();
            // The field's unique name appears in the additional field list.
            assertTrue(list.contains(field), list);
        }

        @Test
        void aFormRuleKeepsItsAccounts() throws Exception {
            String name = unique("Rule");
            Long accountId = addAccount(name, "Rule site");
            // The first save sends no rule id and answers the new rule's id.
            long ruleId = new JSONObject(call("POST", "/FieldFormRules.do", form("method", "saveRuleData", "module", "INCIDENT")).body()).getLong("ruleId");
            // Saving again with the rule id and one account limits the rule to that account.
            call("POST", "/FieldFormRules.do", form("method", "saveRuleData", "ruleId", String.valueOf(ruleId), "ruleSelAccounts", String.valueOf(accountId), "module", "INCIDENT"));
            String path = "/FieldFormRules.do?method=getRulesList&templateId=1&ruleId=" + ruleId;
            // The rules list is read for template 1 and the rule's id, and its first entry is this
            // rule.
            JSONObject rule = new JSONObject(call("GET", path, null).body()).getJSONArray("rules").getJSONObject(0);
            assertFalse(rule.getBoolean("ALL_ACCOUNTS"), rule.toString());
            // The rule's accounts are listed by name.
            assertEquals(name, rule.getJSONArray("RULEACCS").getJSONObject(0).getString("name"));
            // An empty account list makes the rule apply to all accounts again and drops its
            // account list.
            call("POST", "/FieldFormRules.do", form("method", "saveRuleData", "ruleId", String.valueOf(ruleId), "ruleSelAccounts", "", "module", "INCIDENT"));
            rule = new JSONObject(call("GET", path, null).body()).getJSONArray("rules").getJSONObject(0);
            assertTrue(rule.getBoolean("ALL_ACCOUNTS") && !rule.has("RULEACCS"), rule.toString());
        }

        @Test
        void aRuleMadeOnTheScreenIsListedOverV3WithItsNameAndItsAllAccountsFlag() throws Exception {
            String name = unique("Screen rule");
            String ruleId = new JSONObject(call("POST", "/FieldFormRules.do", form("method", "saveRuleData", "module", "INCIDENT",
                    "ruleObject", new JSONObject().put("name", name).toString())).body()).get("ruleId").toString();
            // The second save with no accounts sets the all-accounts flag.
            call("POST", "/FieldFormRules.do", form("method", "saveRuleData", "ruleId", ruleId, "ruleSelAccounts", "", "module", "INCIDENT"));
            // A V3 search for a rule name equal to the unique name, so exactly one rule is
            // expected.
            JSONObject byName = new JSONObject().put("list_info", new JSONObject().put("search_criteria", new JSONArray().put(
                    new JSONObject().put("field", "rulename").put("condition", "is").put("values", new JSONArray().put(name)))));
            JSONArray listed = Http.v3("GET", "form_rules", byName).getJSONArray("form_rules");
            assertEquals(1, listed.length(), listed.toString());
            assertEquals(ruleId, listed.getJSONObject(0).getString("id"));
            // The flag set on the screen comes back over V3 as all_accounts.
            assertTrue(listed.getJSONObject(0).getBoolean("all_accounts"), listed.toString());
        }

        @Test
        void aSurveyOfAnAccountLinksItsRequestsToTheAccountsWebAddress() throws Exception {
            String name = unique("Surveyed");
            // The account's web address "surveyed.example" is what the survey link is built on.
            String accountId = shown(call("POST", "/AccountDef.do", form("addButton", "Save", "accountName", name, "defaultSiteName", "Surveyed site",
                    "loginWebURL", "surveyed.example", "supportMailAddress", "")).body(), "attr_accountID");
            // A survey whose account list is empty is refused with status failure.
            String noAccounts = call("POST", "/SurveyView.do", form("mode", "addSurvey", "data", "{\"account_data\":[{\"accountsList\":\"\"}]}")).body();
            assertEquals("failure", new JSONObject(noAccounts).getString("status"), noAccounts);
            String data = new JSONObject().put("account_data", new JSONArray().put(new JSONObject().put("accountsList", accountId))).toString();
            long surveyId = new JSONObject(call("POST", "/SurveyView.do", form("mode", "addSurvey", "data", data)).body()).getLong("surveyId");
            String requestId = Http.v3("POST", "requests", Http.in("request", new JSONObject().put("subject", "Rate us").put("account", Http.ref(accountId))))
                    .getJSONObject("request").getString("id");

            // Loading the survey for the account's request gives its account names and its link.
            JSONObject survey = new JSONObject(call("GET", "/SurveyView.do?mode=loadSurvey&surveyId=" + surveyId + "&woID=" + requestId, null).body());
            assertEquals(surveyId, survey.getLong("id"));
            // Account names are each followed by "#----#", the separator the survey data uses.
            assertEquals(name + "#----#", survey.getJSONArray("accountData").getJSONObject(0).getString("selectedAccountNames"), survey.toString());
            assertEquals("http://surveyed.example/sd/SurveyDetails.sd?surveyID=" + surveyId + "&woID=" + requestId, survey.getString("survey_url"));
        }

        @Test
        void aRequesterFillsTheSurveyOfHisClosedRequestAndAWrongLinkIsRefused() throws Exception {
            String name = unique("Filled");
            Long accountId = addAccount(name, "Filled site");
            String accounts = new JSONObject().put("account_data", new JSONArray().put(new JSONObject().put("accountsList", accountId.toString()))).toString();
            long surveyId = new JSONObject(call("POST", "/SurveyView.do", form("mode", "addSurvey", "data", accounts)).body()).getLong("surveyId");
            String[] requests = new String[2];
            // One requester and one closed request per account: index 0 for the surveyed account,
            // index 1 for account 1.
            for (String account : new String[]{accountId.toString(), "1"}) {
                String requester = add("requesters", new JSONObject().put("first_name", "Rita").put("account", Http.ref(account)));
                requests[account.equals("1") ? 1 : 0] = add("requests", new JSONObject().put("subject", "Rate us").put("account", Http.ref(account))
                        .put("requester", Http.ref(requester)).put("status", new JSONObject().put("name", "Closed")));
            }
            // The survey link of the first request is loaded and cut down to its path and query to
            // be called on this server.
            URI link = URI.create(new JSONObject(call("GET", "/SurveyView.do?mode=loadSurvey&surveyId=" + surveyId + "&woID=" + requests[0], null).body()).getString("survey_url"));
            String page = link.getRawPath() + "?" + link.getRawQuery();
            // Opening the link with a null fourth argument shows the survey.
            assertNotNull(shown(call("GET", page, null, null).body(), "attr_survey"));
            // Posting result 4 records a response, whose id is shown.
            assertNotNull(shown(call("POST", page, form("result", "4"), null).body(), "attr_responseId"));
            // One response is counted for the survey's account.
            assertEquals(1, new JSONObject(call("POST", "/SurveyView.do", form("mode", "responseView", "data", accounts)).body()).getInt("count"));
            JSONArray answered = new JSONObject(call("GET", "/SurveyView.do?mode=surveyRequests", null).body()).getJSONArray("requests");
            // similar compares the JSON: the only answered request is the first one, with its
            // account's name.
            assertTrue(answered.similar(new JSONArray().put(new JSONObject().put("id", Long.valueOf(requests[0])).put("account", name))), answered.toString());
            // The same link pointing at account 1's request is refused with the message shown.
            String wrong = call("GET", page.replace("woID=" + requests[0], "woID=" + requests[1]), null, null).body();
            assertEquals("The survey link is not valid.", shown(wrong, "attr_message"), wrong);
        }

        @Test
        void theSurveyScreenOffersWhatIsOfTheAccountNamedWithItsAccount() throws Exception {
            String name = unique("Offered");
            Long accountId = addAccount(name, "Offered site");
            Long site = defaultSite(accountId);
            long[] surveys = new long[2];
            for (int i = 0; i < 2; i++) {
                // The first survey is for the account and the second for account 1.
                String data = new JSONObject().put("account_data", new JSONArray().put(new JSONObject().put("accountsList", i == 0 ? accountId.toString() : "1"))).toString();
                surveys[i] = new JSONObject(call("POST", "/SurveyView.do", form("mode", "addSurvey", "data", data)).body()).getLong("surveyId");
            }
            // Every screen below is read with the account chosen, and only its mode differs.
            String screen = "/SurveyView.do?persistentAccountId=" + accountId + "&mode=";
            String listed = call("GET", screen + "surveyList", null).body();
            // Only the account's own survey is listed.
            assertTrue(listed.contains(String.valueOf(surveys[0])) && !listed.contains(String.valueOf(surveys[1])), listed);
            add("support_groups", new JSONObject().put("name", "Desk").put("site", Http.ref(site.toString())));
            // One support group at the account's site and one at site 2.
            add("support_groups", new JSONObject().put("name", "Base desk").put("site", Http.ref("2")));
            JSONArray queues = new JSONObject(call("GET", screen + "queues", null).body()).getJSONArray("queues");
            assertEquals(1, queues.length(), queues.toString());
            // Only the account's group is offered, named with its site in parentheses.
            assertEquals("Desk(Offered site)", queues.getJSONObject(0).getString("name"));
            add("user_groups", new JSONObject().put("name", "VIPs").put("account", Http.ref(accountId.toString())));
            // User groups are offered as "name, account name".
            assertTrue(call("GET", screen + "userGroups", null).body().contains("\"VIPs, " + name + "\""));
            // Values for criteria 54 filtered by siteName come as "account name - site name".
            assertTrue(call("GET", screen + "criteriaValues&criteria=54&siteName=Offered", null).body().contains("\"" + name + " - Offered site\""));
            // a deleted account takes its sites' departments with it
            Long gone = addAccount(unique("Gone"), "Gone site");
            // The department goes with its account when the account is deleted over V3.
            department(defaultSite(gone));
            assertEquals("success", Http.status(Http.v3("DELETE", "accounts/" + gone, null)));
            String dept = department(site);
            String deptName = Http.v3("GET", "departments/" + dept, null).getJSONObject("department").getString("name");
            // Values for criteria 7 name each department with its site and account in parentheses.
            String depts = call("GET", screen + "criteriaValues&criteria=7", null).body();
            assertTrue(depts.contains("\"" + deptName + " (Offered site," + name + ")\""), depts);
            // With no criteria sent, the answer starts with criteria 200.
            assertTrue(call("GET", screen + "criteriaValues", null).body().contains("{\"criteria\":200,"));
        }

        @Test
        void aSurveyTemplateKeepsItsAccounts() throws Exception {
            String name = unique("Survey");
            Long accountId = addAccount(name, "Survey site");
            String data = new JSONObject().put("account_data", new JSONArray().put(new JSONObject().put("accountsList", String.valueOf(accountId)))).toString();
            // A template, not a survey, saved with one account.
            String added = call("POST", "/SurveyView.do", form("mode", "addTemplate", "data", data)).body();
            long templateId = new JSONObject(added).getLong("templateId");
            JSONObject template = new JSONObject(call("GET", "/SurveyView.do?mode=loadTemplate&templateId=" + templateId, null).body());
            JSONObject accounts = template.getJSONArray("accountData").getJSONObject(0);
            // Both ids and names come back, each followed by "#----#".
            assertEquals(accountId + "#----#", accounts.getString("selectedAccountIds"), template.toString());
            assertEquals(name + "#----#", accounts.getString("selectedAccountNames"));
            // The template is limited to its account and isn't global.
            assertFalse(accounts.getBoolean("isGlobal"));
        }

        @Test
        void aWorklogTheTechnicianMayNotMakeBillableIsNotReportedAsMarked() throws Exception {
            Long accountId = addAccount(unique("Unbillable"), "Unbillable site");
            // A not-billable worklog of one hour on the account's request.
            String worklogId = Http.v3("POST", "requests/" + request("Unbillable work", accountId) + "/worklogs", Http.in("request_worklog", new JSONObject().put("is_billable", false)
                    .put("start_time", new JSONObject().put("value", "0")).put("end_time", new JSONObject().put("value", "3600000")))).getJSONObject("request_worklog").getString("id");
            JSONObject tech = technician(unique("unbillable"));
            // The technician gets the account's site, so he can reach the worklog.
            addSite(tech.getLong("technicianId"), accountId);
            String answer = call("POST", "/WorkLogListView.do", form("action", "Billable", "checkbox", worklogId), tech.getString("technicianKey")).body();
            // With his key the Billable action answers -1 and does not report the worklog as
            // marked.
            assertTrue(answer.contains("<status>-1</status>"), answer);
        }

        @Test
        void theRequestFlowWidgetCountsEachMonthOnItsOwn() throws Exception {
            Long accountId = addAccount(unique("Flow"), "Flow site");
            // The first request is left open and the second is closed below.
            String pending = request("Raised last March", accountId);
            String completed = request("Raised last April", accountId);
            // Both requests are dated in the year before the current one.
            int lastYear = java.time.Year.now().getValue() - 1;
            // the first is still open in March, the second closed (status 4) in April
            try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                 java.sql.PreparedStatement created = c.prepareStatement("UPDATE WorkOrder SET CREATEDTIME = ? WHERE WORKORDERID = ?");
                 java.sql.PreparedStatement closed = c.prepareStatement("UPDATE WorkOrderStates SET STATUSID = 4 WHERE WORKORDERID = ?")) {
                // Month 3 is applied to the open request and month 4 to the one to be closed. Each
                // is dated the 15th at 12:00 UTC in epoch milliseconds.
                for (int month = 3; month <= 4; month++) {
                    created.setLong(1, java.time.LocalDateTime.of(lastYear, month, 15, 12, 0).toInstant(java.time.ZoneOffset.UTC).toEpochMilli());
                    created.setLong(2, Long.parseLong(month == 3 ? pending : completed));
                    created.executeUpdate();
                }
                closed.setLong(1, Long.parseLong(completed));
                closed.executeUpdate();
            }
            // persistentAccountId=0 with type last_year, read as short month names mapping to
            // arrays of counts.
            JSONObject months = new JSONObject(call("GET", "/DashBoard.do?widgetId=RequestFlow&type=last_year&persistentAccountId=0", null).body()).getJSONObject("MSColumn3DDataProperties");
            // Month names are built in the default locale, which must match the chart's keys.
            String march = java.time.Month.MARCH.getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.getDefault());
            String april = java.time.Month.APRIL.getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.getDefault());
            // March shows "1" then "0" and April "0" then "1", so each request is counted only in
            // its own month.
            assertEquals("[\"1\",\"0\"]", months.getJSONArray(march).toString(), months.toString());
            assertEquals("[\"0\",\"1\"]", months.getJSONArray(april).toString(), months.toString());
        }
    }

    /**
     * Covers selectors and admin settings: the account picker, the settings list, themes, category
     * limits, support groups and topic groups.
     */
    @Nested
    class Pickers {

        @Test
        void theAccountPickerOffersTheSitesOfTheChosenAccount() throws Exception {
            String name = unique("Pick");
            Long accountId = addAccount(name, name + " site");
            // The picker answers JSONP, wrapped in the callback name "cb".
            String sites = call("GET", "/CustomSelect.do?page=1&callback=cb&persistentAccountId=" + accountId, null).body();
            // The chosen account's sites are offered together with an "All sites" entry.
            assertTrue(sites.startsWith("cb(") && sites.contains("\"All sites\"") && sites.contains("\"" + name + " site\""), sites);
            // unique("Pick") gives "Pick " plus eight characters, so substring(5) searches by
            // those eight alone.
            String found = call("GET", "/CustomSelect.do?page=1&callback=cb&searchText=" + name.substring(5), null).body();
            // A match is shown as "account name, site name".
            assertTrue(found.contains(name + ", " + name + " site"), found);
        }

        @Test
        void theAdminSettingsPageListsTheMSPEntries() throws Exception {
            HttpResponse<String> r = call("GET", "/AdminSettings.do", null);
            assertEquals(200, r.statusCode(), r.body());
            JSONArray entries = new JSONObject(r.body()).getJSONObject("result").getJSONArray("admin_settings");
            // The settings list must include these three entries, among others.
            assertTrue(entries.toList().containsAll(List.of("mspsites", "msprequester", "admin_acntCIfieldicon")), entries.toString());
        }

        @Test
        void aThemeIsKeptForItsAccountOnly() throws Exception {
            Long themed = addAccount(unique("Theme A"), "Theme A site");
            Long plain = addAccount(unique("Theme B"), "Theme B site");
            // The colours are sent as JSON text for the first account only.
            HttpResponse<String> r = call("POST", "/AdminSettings.do?mode=applyTheme", form("colors", "{\"primary\":\"#123456\"}", "accountId", String.valueOf(themed)));
            assertEquals(200, r.statusCode(), r.body());
            // The result is itself JSON inside a string, parsed twice. For account 42 the CSS name
            // is "user__42.css".
            assertEquals("user__" + themed + ".css", new JSONObject(new JSONObject(r.body()).getString("result")).getString("css_name"));
            JSONObject themes = new JSONObject(call("GET", "/AdminSettings.do?mode=themes", null).body()).getJSONObject("result");
            assertEquals("#123456", themes.getJSONObject(String.valueOf(themed)).getString("primary"), themes.toString());
            // The stored theme carries an allow_user_customization entry next to the colours.
            assertTrue(themes.getJSONObject(String.valueOf(themed)).has("allow_user_customization"), themes.toString());
            // The second account, which got no theme, has no entry.
            assertFalse(themes.has(String.valueOf(plain)), themes.toString());
        }

        @Test
        void categoryChoicesAreLimitedForAnAccountButNotForTheAdministratorOverAll() throws Exception {
            Long accountId = addAccount(unique("CSI"), "CSI site");
            // The limit is on for an account and off for account id 0.
            assertEquals(true, new JSONObject(call("GET", "/AdminSettings.do?mode=csiRestriction&accountId=" + accountId, null).body()).get("result"));
            assertEquals(false, new JSONObject(call("GET", "/AdminSettings.do?mode=csiRestriction&accountId=0", null).body()).get("result"));
        }

        @Test
        void theSupportGroupsOfAnAccountAreThoseOfTheSiteItsSitesReferTo() throws Exception {
            Long first = addAccount(unique("Groups A"), "Groups A site");
            Long second = addAccount(unique("Groups B"), "Groups B site");
            Long referred = addAccount(unique("Groups C"), "Groups C site");
            Long firstSite = defaultSite(first);
            // The first account's default site is made to refer to the third account's default
            // site, with setting 7 as sent.
            assertEquals(200, call("POST", "/AdminSettings.do?mode=referSite", form("siteId", firstSite.toString(), "setting", "7", "referToSiteId", defaultSite(referred).toString())).statusCode());
            String ours = add("support_groups", new JSONObject().put("name", "Referred group " + first).put("site", Http.ref(defaultSite(referred).toString())));
            // A group at the second account's site, which must not be offered.
            String theirs = add("support_groups", new JSONObject().put("name", "Other group " + second).put("site", Http.ref(defaultSite(second).toString())));
            // The accounts_id search field picks the account whose groups are asked for.
            String input = new JSONObject().put("list_info", new JSONObject().put("search_fields", new JSONObject().put("accounts_id", String.valueOf(first)))).toString();
            // input_data is passed in the query, with form encoding it as in a posted form.
            JSONObject groups = new JSONObject(call("GET", "/AdminSettings.do?mode=supportGroups&" + form("input_data", input), null).body()).getJSONObject("result");
            // The result maps group ids to names, and the group at the referred site is offered
            // for the first account.
            assertEquals("Referred group " + first, groups.optString(ours), groups.toString());
            assertFalse(groups.has(theirs), groups.toString());
        }

        /** Solutions turned to topic groups (mode topicGroups) no longer keep the user groups they were shared with. */
        @Test
        void solutionsTurnedToTopicGroupsLoseTheirUserGroups() throws Exception {
            String group = add("user_groups", new JSONObject().put("name", unique("Readers")).put("account", Http.ref("1")));
            // A solution of account 1 shared with one user group.
            String solution = add("solutions", new JSONObject().put("title", unique("Reset")).put("associated_accounts", new JSONArray().put(Http.ref("1"))).put("user_group_mapping", new JSONArray().put(Http.ref(group))));
            try {
                // Turning topic groups on must answer 200, then the solution's user group list is
                // empty.
                assertEquals(200, call("POST", "/AdminSettings.do?mode=topicGroups", form("enabled", "true")).statusCode());
                assertTrue(Http.v3("GET", "solutions/" + solution, null).getJSONObject("solution").getJSONArray("user_group_mapping").isEmpty());
            } finally {
                // Topic groups are always turned off again, so later tests run without them even
                // when an assertion above fails.
                call("POST", "/AdminSettings.do?mode=topicGroups", form("enabled", "false"));
            }
        }
    }

    /**
     * Covers list views that must keep to the chosen account or to the sites a technician has.
     */
    @Nested
    class ListViews {

        @Test
        void theSoftwareListShowsOnlyTheChosenAccountsRows() throws Exception {
            Long first = addAccount(unique("Soft A"), "Soft A site");
            Long second = addAccount(unique("Soft B"), "Soft B site");
            // Adds software to an asset through the workstation screen, with manufacturer 1. The
            // screen shows the new software id.
            String path = "/WorkstationDef.do?operation=addSoftware&softwareManufacturer=1&wsId=";
            String ours = shown(call("POST", path + asset(unique("ws"), first, defaultSite(first)), "").body(), "attr_softwareId");
            String theirs = shown(call("POST", path + asset(unique("ws"), second, defaultSite(second)), "").body(), "attr_softwareId");

            String page = call("GET", "/ListView.do?viewName=SoftwareListView&persistentAccountId=" + first, null).body();
            // The list for the first account has a row starting with its own software id, and none
            // with the second account's.
            assertTrue(page.contains("<tr><td>" + ours + "</td>"), page);
            assertFalse(page.contains("<tr><td>" + theirs + "</td>"), page);
        }

        @Test
        void siteAndLoanListsKeepToTheChosenAccount() throws Exception {
            String name = unique("Sites A");
            Long first = addAccount(name, name + " site");
            Long second = addAccount(unique("Sites B"), "Sites B site");
            Long firstSite = defaultSite(first);
            Long secondSite = defaultSite(second);

            String cab = call("GET", "/ListView.do?viewName=CABSearchListView&accountId=" + first, null).body();
            // The CAB list for the first account shows its site and site 2, but not the second
            // account's site.
            assertTrue(cab.contains("<td>" + firstSite + "</td>") && cab.contains("<td>2</td>"), cab);
            assertFalse(cab.contains("<td>" + secondSite + "</td>"), cab);
            String key = technician(unique("cab")).getString("technicianKey");
            String foreign = call("GET", "/ListView.do?viewName=CABSearchListView&accountId=" + first, null, key).body();
            // With a technician who has only site 2, the list for that same account shows site 2
            // but not the account's site.
            assertTrue(foreign.contains("<td>2</td>") && !foreign.contains("<td>" + firstSite + "</td>"), foreign);

            String picker = call("GET", "/ListView.do?viewName=SiteListView&persistentAccountId=0", null).body();
            // The site picker's link carries "account ,site" as one label and the site id.
            assertTrue(picker.contains("javascript:addSelectedSite('" + name + " ," + name + " site'," + firstSite + ")"), picker);

            // Laptops are named after their site ids, so each account's laptop can be told apart.
            asset("laptop-" + firstSite, first, firstSite);
            asset("laptop-" + secondSite, second, secondSite);
            String loans = call("GET", "/ListView.do?viewName=AssetLoanListView&assetType=LoanableAssets&persistentAccountId=" + first, null).body();
            // The first account's laptop is listed with its account name, and the second's is not.
            assertTrue(loans.contains("laptop-" + firstSite) && loans.contains(name), loans);
            assertFalse(loans.contains("laptop-" + secondSite), loans);
        }

        @Test
        void anAssetLoanToADepartmentIsListedForTheDepartmentsAccountOnly() throws Exception {
            String name = unique("Borrower");
            Long borrower = addAccount(name, name + " site");
            String department = department(defaultSite(borrower));
            // The loan is at site 2 but lent to a department of the borrower account.
            add("asset_loans", new JSONObject().put("site", Http.ref("2")).put("department", Http.ref(department)));
            String loans = call("GET", "/ListView.do?viewName=AssetLoanListView&persistentAccountId=" + borrower, null).body();
            // The row shows the borrower account, its site and the MSP organisation in adjacent
            // cells.
            assertTrue(loans.contains("<td>" + name + "</td><td>" + name + " site</td><td>MSP Organization</td>"), loans);
            String other = call("GET", "/ListView.do?viewName=AssetLoanListView&persistentAccountId=" + addAccount(unique("Lender"), "Lender site"), null).body();
            // A different account's loan list doesn't show the borrower.
            assertFalse(other.contains(name), other);
        }

        @Test
        void requestAndContractListsShowTheirAccount() throws Exception {
            String name = unique("Columns");
            Long accountId = addAccount(name, "Columns site");
            request("Listed request", accountId);
            String requests = call("GET", "/ListView.do?viewName=RequestAccountListView&persistentAccountId=0", null).body();
            // The request row shows its subject, the account's default site id and the account's
            // name.
            assertTrue(requests.contains("<td>Listed request</td><td>" + defaultSite(accountId) + "</td><td>" + name + "</td>"), requests);

            // The contract runs from epoch millisecond 0 to 9999999999999, so it is current. It
            // uses a new service plan.
            String id = add("accountcontracts", new JSONObject().put("name", unique("Support")).put("account", Http.ref(accountId.toString())).put("serviceplan", Http.ref(plan()))
                    .put("start_date", new JSONObject().put("value", "0")).put("expiry_date", new JSONObject().put("value", "9999999999999")));
            String contracts = call("GET", "/ListView.do?viewName=AccountContractsListView", null).body();
            // The contract list links to the contract's details with its account chosen.
            assertTrue(contracts.contains("/AccountContract.do?mode=viewContractDetails&contractId=" + id + "&persistentAccountId=" + accountId), contracts);
        }

        @Test
        void topUpPlansShowHowManyServicePlansTheyMapTo() throws Exception {
            JSONObject topUp = new JSONObject().put("hour_units", 5).put("request_units", 0);
            // The same JSON object is reused. Each put replaces the name, so the second top-up
            // also carries both units.
            String unmapped = add("topups", topUp.put("name", unique("Unmapped")));
            // The second top-up is mapped to two new plans.
            String mapped = add("topups", topUp.put("name", unique("Mapped")).put("associated_service_plans", new JSONArray().put(Http.ref(plan())).put(Http.ref(plan()))));
            String page = call("GET", "/ListView.do?viewName=TopUpPlanListView", null).body();
            // The mapped top-up's link reads "2 Service plans" and the unmapped one's reads
            // "None".
            assertTrue(page.contains("associateServicePlan(" + mapped + ");'><span class=\"cspr link icon-sm mr5\"></span> 2 Service plans</a>"), page);
            assertTrue(page.contains("associateServicePlan(" + unmapped + ");'><span class=\"cspr link icon-sm mr5\"></span> None</a>"), page);
        }

        @Test
        void theAssetsToPickForALoanAreThoseOfTheChosenAccount() throws Exception {
            String name = unique("Loan A");
            Long first = addAccount(name, name + " site");
            Long second = addAccount(unique("Loan B"), "Loan B site");
            Long firstSite = defaultSite(first);
            Long secondSite = defaultSite(second);
            // Scanners are named after their site ids, one in each account.
            asset("scanner-" + firstSite, first, firstSite);
            asset("scanner-" + secondSite, second, secondSite);
            String page = call("GET", "/ListView.do?viewName=LoanSelectResources&accountId=" + first, null).body();
            // The first account's scanner is offered with its account name, and the second's is
            // not offered at all.
            assertTrue(page.contains("<td>scanner-" + firstSite + "</td><td>" + name + "</td>"), page);
            assertFalse(page.contains("scanner-" + secondSite), page);
        }
    }
}
