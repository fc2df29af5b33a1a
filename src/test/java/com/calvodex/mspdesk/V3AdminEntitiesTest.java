/*
 * Integration tests that drive the desk's V3 REST API over HTTP and check how solutions,
 * categories, announcements, users, CIs, rules, SLAs, domains and reports are bound to customer
 * accounts and their sites. Each test makes its own accounts through account(), then compares what
 * the Http.v3 calls return (the tests treat these as the administrator's view) with what v3As
 * returns when the same call is made with a signed-in technician's or requester's key. The helpers
 * in, status and failedField build the input_data wrapper and read the response_status block.
 * Server state is shared and grows across tests, so counts are compared as differences and rows
 * are looked up by id. Any system property or log handler a test adds is removed again in a
 * finally block.
 */
package com.calvodex.mspdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The V3 API: solutions and topics, announcements, assets, DC associations, categories, backup approvers, form rules, O365 domains, roles, SLAs, notifications, users, user groups, CI relationships, links/configurations/reports. */
class V3AdminEntitiesTest {

    /**
     * Parses the JSON text and wraps it under the entity name. For example, in("role",
     * "{\"name\":\"Auditor\"}") gives {"role":{"name":"Auditor"}}. Text that is not valid JSON
     * throws from org.json before any call is made.
     */
    private static JSONObject in(String entity, String json) {
        return new JSONObject().put(entity, new JSONObject(json));
    }

    /**
     * Reads response_status.status_code. An answer without that block throws a JSONException, so
     * the test fails there rather than at its assertion.
     */
    private static int status(JSONObject answer) {
        return answer.getJSONObject("response_status").getInt("status_code");
    }

    /** The field named by the first message of a failed answer. */
    private static String failedField(JSONObject answer) {
        // Only the first message is read. optString yields an empty string when that message
        // carries no field, so a refusal without a field compares as "".
        return answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).optString("field");
    }

    /** A new account; answers {id, site} (its default site). */
    private static JSONObject account() throws Exception {
        // The random UUID in the name keeps account names distinct between tests and between runs.
        JSONObject acc = Http.v3("POST", "accounts", in("account", "{\"name\":\"Acc " + UUID.randomUUID() + "\"}")).getJSONObject("account");
        // Keeps only the two ids the tests use: the account's own id and the id of the default
        // site created with it.
        return new JSONObject().put("id", acc.getString("id")).put("site", acc.getJSONObject("default_site").getString("id"));
    }

    /** A technician of the MSP added over the API for the site (and so its account) with a login; answers the key he gets on signing in. */
    static String technicianKey(String siteId) throws Exception {
        // The login from Http.unique is the one signed in with below, together with the password
        // pw.
        String login = Http.unique("tech");
        // The technician is put in account 1 and given the site. A later test shows that the
        // site's account then becomes one of his associated_accounts.
        JSONObject tech = Http.v3("POST", "technicians", in("technician", "{\"first_name\":\"Tech\",\"login_name\":\"" + login + "\",\"password\":\"pw\",\"account\":{\"id\":\"1\"},\"associated_sites\":[{\"id\":\"" + siteId + "\"}]}"));
        // Fails here with the whole answer as the message, so a refused add shows its reason
        // instead of surfacing later as a failed sign-in.
        assertEquals(2000, status(tech), tech.toString());
        // The key sits at details.technicianKey of the sign-in answer. Requesters' keys are read
        // from the same field.
        return Http.signIn(login, "pw").getJSONObject("details").getString("technicianKey");
    }

    /** A V3 call as the technician of the key. */
    private static JSONObject v3As(String key, String method, String path, JSONObject inputData) throws Exception {
        // The input travels form-encoded as the input_data parameter. With a null input there is
        // neither a body nor a query string.
        String body = inputData == null ? null : Http.form("input_data", inputData.toString());
        // A GET has no body, so its form is appended to the path as the query string. Every other
        // method sends the form as the request body.
        if (body != null && method.equals("GET")) {
            return new JSONObject(Http.call(method, "/api/v3/" + path + "?" + body, null, key).body());
        }
        return new JSONObject(Http.call(method, "/api/v3/" + path, body, key).body());
    }

    /**
     * optString turns a row without the key into an empty string instead of throwing. The list
     * keeps the array's order, so comparing it with List.of also checks the order.
     */
    private static List<String> values(JSONArray items, String key) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            list.add(items.getJSONObject(i).optString(key));
        }
        return list;
    }

    // ---- solutions and topics ----

    @Test
    void solutionOfAnAccountIsListedOnlyForThatAccountsTechnicians() throws Exception {
        // Two fresh accounts: one whose technician makes the calls, and one whose rows he must not
        // see.
        JSONObject acme = account();
        JSONObject beta = account();
        String forAcme = Http.v3("POST", "solutions", in("solution", "{\"title\":\"Reset Acme VPN\",\"associated_accounts\":[{\"id\":\"" + acme.getString("id") + "\"}]}")).getJSONObject("solution").getString("id");
        String forBeta = Http.v3("POST", "solutions", in("solution", "{\"title\":\"Reset Beta VPN\",\"associated_accounts\":[{\"id\":\"" + beta.getString("id") + "\"}]}")).getJSONObject("solution").getString("id");
        // A global solution belongs to no account and must still reach every account's technician.
        String global = Http.v3("POST", "solutions", in("solution", "{\"title\":\"Reboot\",\"is_global\":true}")).getJSONObject("solution").getString("id");
        // The technician's only site is Acme's default site, so Acme is his only account.
        String acmeTech = technicianKey(acme.getString("site"));

        // The list is made with the technician's key, so its result is narrowed to his accounts.
        JSONObject acmeList = v3As(acmeTech, "GET", "solutions", new JSONObject().put("list_info", new JSONObject().put("row_count", 100)));
        List<String> listed = values(acmeList.getJSONArray("solutions"), "id");
        assertTrue(listed.contains(forAcme));
        assertTrue(listed.contains(global));
        assertFalse(listed.contains(forBeta));
        // The unscoped list does hold Beta's solution. This proves the exclusion above comes from
        // scoping, not from the row being missing.
        List<String> all = values(Http.v3("GET", "solutions", new JSONObject().put("list_info", new JSONObject().put("row_count", 100))).getJSONArray("solutions"), "id");
        assertTrue(all.contains(forBeta));
        // MSPSolutionHandler.isAuthorized: another account's solution is refused to the technician
        assertEquals(4002, status(v3As(acmeTech, "GET", "solutions/" + forBeta, null)));
        assertEquals(2000, status(v3As(acmeTech, "GET", "solutions/" + forAcme, null)));
        // MSPSolutionTransformer shows the account groups to administrators only
        assertFalse(v3As(acmeTech, "GET", "solutions/" + forAcme, null).getJSONObject("solution").has("associated_account_groups"));
        assertTrue(Http.v3("GET", "solutions/" + forAcme, null).getJSONObject("solution").has("associated_account_groups"));
    }

    @Test
    void solutionNeedsAnAccountOrToBeGlobal() throws Exception {
        // MSPSolutionValidator: neither accounts, account groups nor is_global
        JSONObject answer = Http.v3("POST", "solutions", in("solution", "{\"title\":\"Nowhere\"}"));
        // The 4001 code is read from the first message, not from the top-level status of the
        // answer.
        assertEquals(4001, answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        assertEquals("associated_accounts", failedField(answer));
        // an account that does not exist is not one of the field's allowed values
        answer = Http.v3("POST", "solutions", in("solution", "{\"title\":\"Ghost\",\"associated_accounts\":[{\"id\":\"987654\"}]}"));
        // The id 987654 names no account, so it falls outside the field's allowed values and the
        // same field is named.
        assertEquals("associated_accounts", failedField(answer));
    }

    @Test
    void solutionOwnerIsATechnicianOfItsAccounts() throws Exception {
        JSONObject acme = account();
        JSONObject beta = account();
        // Owen is added without a login. He only has to exist, with Acme's site, to be named as an
        // owner.
        JSONObject tech = Http.v3("POST", "technicians", in("technician", "{\"first_name\":\"Owen\",\"account\":{\"id\":\"1\"},\"associated_sites\":[{\"id\":\"" + acme.getString("site") + "\"}]}"));
        String owen = tech.getJSONObject("technician").getString("id");
        // MSPSolutionValidator: the owner shares no account with the solution
        JSONObject refused = Http.v3("POST", "solutions", in("solution", "{\"title\":\"Beta fix\",\"associated_accounts\":[{\"id\":\"" + beta.getString("id") + "\"}],\"owner\":[{\"id\":\"" + owen + "\"}]}"));
        // The refusal names owner, not associated_accounts, because Beta is a valid account and
        // only the pairing with Owen fails.
        assertEquals("owner", failedField(refused));
        JSONObject added = Http.v3("POST", "solutions", in("solution", "{\"title\":\"Acme fix\",\"associated_accounts\":[{\"id\":\"" + acme.getString("id") + "\"}],\"owner\":[{\"id\":\"" + owen + "\"}]}"));
        assertEquals(2000, status(added), added.toString());
        // MSPSolutionHandler: the owners offered are the technicians of the solution's accounts
        List<String> offered = values(Http.v3("GET", "solutions/" + added.getJSONObject("solution").getString("id") + "/allowed_values", new JSONObject().put("field", "owner")).getJSONArray("owner"), "id");
        // Acme was made in this test and Owen is its only technician. The list must therefore be
        // exactly [owen], and any other technician showing up would fail the equality.
        assertEquals(List.of(owen), offered);
    }

    @Test
    void topicIsShownWithoutItsSolutionCount() throws Exception {
        // The topic is made with isdefault alone, with no name.
        JSONObject added = Http.v3("POST", "topics", in("topic", "{\"isdefault\":false}"));
        assertEquals(2000, status(added), added.toString());
        String topic = added.getJSONObject("topic").getString("id");
        // A solution is put under the topic, so a count would be non-zero if it were shown at all.
        Http.v3("POST", "solutions", in("solution", "{\"title\":\"Clear the print queue\",\"is_global\":true,\"topic\":{\"id\":\"" + topic + "\"}}"));
        JSONObject shown = Http.v3("GET", "topics/" + topic, null).getJSONObject("topic");
        assertEquals(topic, shown.getString("id"));
        // The whole topic is printed on failure to show what came back instead.
        assertFalse(shown.has("solution_count"), shown.toString());
    }

    @Test
    void solutionTakesItsTopicByName() throws Exception {
        // A random name, so the lookup by name below can only match this topic.
        String name = "Printers " + UUID.randomUUID();
        String topic = Http.v3("POST", "topics", in("topic", "{\"name\":\"" + name + "\"}")).getJSONObject("topic").getString("id");
        JSONObject added = Http.v3("POST", "solutions", in("solution", "{\"title\":\"Jam\",\"is_global\":true,\"topic\":{\"name\":\"" + name + "\"}}"));
        // The solution answers with the id of the topic that was named, so a topic name resolves
        // to its row.
        assertEquals(topic, added.getJSONObject("solution").getJSONObject("topic").getString("id"), added.toString());
        // An unknown topic name is refused and the refusal names the topic field.
        assertEquals("topic", failedField(Http.v3("POST", "solutions", in("solution", "{\"title\":\"Jam\",\"is_global\":true,\"topic\":{\"name\":\"No such topic\"}}"))));
    }

    // ---- categories ----

    @Test
    void categoryAddedForAnAccountIsScopedToIt() throws Exception {
        JSONObject acme = account();
        JSONObject beta = account();
        // The category is added for Beta only, while the technician below works for Acme.
        JSONObject added = Http.v3("POST", "categories", in("category", "{\"name\":\"Printers\",\"associated_accounts\":[{\"id\":\"" + beta.getString("id") + "\"}]}"));
        assertEquals(2000, status(added), added.toString());
        JSONObject category = added.getJSONObject("category");
        assertEquals(beta.getString("id"), category.getJSONArray("associated_accounts").getJSONObject(0).getString("id"));
        // all_accounts is false because an account was named.
        assertFalse(category.getBoolean("all_accounts"));
        String acmeTech = technicianKey(acme.getString("site"));
        List<String> listed = values(v3As(acmeTech, "GET", "categories", new JSONObject().put("list_info", new JSONObject().put("row_count", 100))).getJSONArray("categories"), "id");
        // Acme's technician sees neither the category in the list nor, in the next call, the
        // category fetched by id.
        assertFalse(listed.contains(category.getString("id")));
        assertEquals(4002, status(v3As(acmeTech, "GET", "categories/" + category.getString("id"), null)));
    }

    // ---- announcements; user groups ----

    @Test
    void announcementForAnAccountGetsTheAccountsSuperGroupShownWithItsAccount() throws Exception {
        JSONObject acme = account();
        // Only an account is given, with no user groups, so every group in the answer comes from
        // the server.
        JSONObject added = Http.v3("POST", "announcements", in("announcement", "{\"title\":\"Office closed\",\"associated_accounts\":[{\"id\":\"" + acme.getString("id") + "\"}]}"));
        assertEquals(2000, status(added), added.toString());
        JSONObject announcement = added.getJSONObject("announcement");
        // MSPAnnouncementValidator adds the account's super group; MSPAnnouncementTransformer names it "account » group"
        JSONArray groups = announcement.getJSONArray("user_groups");
        assertEquals(1, groups.length());
        String accountName = groups.getJSONObject(0).getJSONObject("account").getString("name");
        assertEquals(acme.getString("id"), groups.getJSONObject(0).getJSONObject("account").getString("id"));
        // The group is shown as "account » group". Since the super group carries its account's
        // name, this becomes the account name twice, for example "Acc 1f… » Acc 1f…".
        assertEquals(accountName + " \u00bb " + accountName, groups.getJSONObject(0).getString("name"));
        // MSPUserGroupTransformer: the announcement's user groups, named with their account
        JSONArray underAnnouncement = Http.v3("GET", "announcements/" + announcement.getString("id") + "/user_groups", null).getJSONArray("user_groups");
        assertEquals(accountName + " \u00bb " + accountName, underAnnouncement.getJSONObject(0).getString("name"));
        // Fetched as a user group on its own, the same group shows only its plain name, without
        // the account prefix.
        JSONObject plain = Http.v3("GET", "user_groups/" + groups.getJSONObject(0).getString("id"), null).getJSONObject("user_group");
        assertEquals(accountName, plain.getString("name"));
        // MSPAnnouncementHandler: the groups offered to pick are the accounts' own groups, not their super groups
        String vips = Http.v3("POST", "user_groups", in("user_group", "{\"name\":\"VIPs\",\"account\":{\"id\":\"" + acme.getString("id") + "\"}}")).getJSONObject("user_group").getString("id");
        List<String> offered = values(Http.v3("GET", "announcements/allowed_values", new JSONObject().put("field", "user_groups")).getJSONArray("user_groups"), "id");
        assertTrue(offered.contains(vips));
        // The super group already on the announcement is not among the groups offered.
        assertFalse(offered.contains(groups.getJSONObject(0).getString("id")));
    }

    /** A requester of the account is in its super group (MSPUserGroupUtil, the user groups the platform reads), so he sees it on the account's announcement. */
    @Test
    void requesterSeesHisAccountsSuperGroupOnItsAnnouncement() throws Exception {
        JSONObject acme = account();
        String login = Http.unique("rita");
        // Rita is given a login and a password, so she can sign in below.
        Http.v3("POST", "requesters", in("requester", "{\"name\":\"Rita\",\"login_name\":\"" + login + "\",\"password\":\"pw\",\"account\":{\"id\":\"" + acme.getString("id") + "\"}}"));
        // A requester's sign-in answer carries the key under the same technicianKey field as a
        // technician's.
        String key = Http.signIn(login, "pw").getJSONObject("details").getString("technicianKey");
        String id = Http.v3("POST", "announcements", in("announcement", "{\"title\":\"Closed\",\"associated_accounts\":[{\"id\":\"" + acme.getString("id") + "\"}]}")).getJSONObject("announcement").getString("id");
        // The announcement is read with Rita's key, so the groups shown are those visible to her.
        JSONArray groups = v3As(key, "GET", "announcements/" + id, null).getJSONObject("announcement").getJSONArray("user_groups");
        assertEquals(1, groups.length(), groups.toString());
        assertEquals(acme.getString("id"), groups.getJSONObject(0).getJSONObject("account").getString("id"));
    }

    @Test
    void announcementKeepsTheSuperGroupsItsValidatorAddsOnAddAndEdit() throws Exception {
        JSONObject acme = account();
        JSONObject beta = account();
        JSONObject gamma = account();
        // VIPs belongs to Acme, so its account id overlaps with the id of Acme's super group.
        String vips = Http.v3("POST", "user_groups", in("user_group", "{\"name\":\"VIPs\",\"account\":{\"id\":\"" + acme.getString("id") + "\"}}")).getJSONObject("user_group").getString("id");
        JSONObject added = Http.v3("POST", "announcements", in("announcement", "{\"title\":\"Move\",\"associated_accounts\":[{\"id\":\"" + acme.getString("id") + "\"},{\"id\":\"" + beta.getString("id") + "\"}],\"user_groups\":[{\"id\":\"" + vips + "\"}]}"));
        assertEquals(2000, status(added), added.toString());
        String id = added.getJSONObject("announcement").getString("id");
        // The edit sends only the accounts, now with Gamma added, and no user_groups. The groups
        // must therefore be kept and extended by the server.
        Http.v3("PUT", "announcements/" + id, in("announcement", "{\"associated_accounts\":[{\"id\":\"" + acme.getString("id") + "\"},{\"id\":\"" + beta.getString("id") + "\"},{\"id\":\"" + gamma.getString("id") + "\"}]}"));
        JSONArray groups = Http.v3("GET", "announcements/" + id, null).getJSONObject("announcement").getJSONArray("user_groups");
        List<String> accounts = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++) {
            accounts.add(groups.getJSONObject(i).getJSONObject("account").getString("id"));
        }
        // The accounts are compared as a set because VIPs and Acme's super group both count for
        // Acme. Duplicates collapse, and the set still needs a group for each of the three
        // accounts.
        assertEquals(Set.of(acme.getString("id"), beta.getString("id"), gamma.getString("id")), new HashSet<>(accounts));
        // The group picked by hand survives the edit alongside the added super groups.
        assertTrue(values(groups, "id").contains(vips));
    }

    // ---- asset replenishment ----

    @Test
    void assetReplenishmentTakesTheAccountsDefaultSiteAndRefusesAnotherAccountsSite() throws Exception {
        JSONObject acme = account();
        JSONObject beta = account();
        // Only the account is given. The site is left out on purpose, so the server fills it in.
        JSONObject added = Http.v3("POST", "asset_replenishments", in("asset_replenishment", "{\"account\":{\"id\":\"" + acme.getString("id") + "\"}}"));
        assertEquals(2000, status(added), added.toString());
        // The filled-in site is the default site that account() recorded for Acme.
        assertEquals(acme.getString("site"), added.getJSONObject("asset_replenishment").getJSONObject("site").getString("id"));
        // Acme as the account with Beta's site is refused as a whole with status 4000, not with a
        // single field.
        JSONObject refused = Http.v3("POST", "asset_replenishments", in("asset_replenishment", "{\"account\":{\"id\":\"" + acme.getString("id") + "\"},\"site\":{\"id\":\"" + beta.getString("site") + "\"}}"));
        assertEquals(4000, status(refused));
    }

    @Test
    void requestOfAnAccountTakesOnlyThatAccountsAssets() throws Exception {
        JSONObject acme = account();
        // One asset belongs to account 1 and one to Acme. The request below is for Acme.
        String mspAsset = Http.v3("POST", "assets", in("asset", "{\"name\":\"Spare laptop\",\"account\":{\"id\":\"1\"}}")).getJSONObject("asset").getString("id");
        String acmeAsset = Http.v3("POST", "assets", in("asset", "{\"name\":\"Acme laptop\",\"account\":{\"id\":\"" + acme.getString("id") + "\"}}")).getJSONObject("asset").getString("id");
        // MSPAssetEntityHandler narrows the assets a request of the account may name
        JSONObject input = new JSONObject().put("field", "assets").put("request", new JSONObject().put("account", new JSONObject().put("id", acme.getString("id"))));
        List<String> offered = values(Http.v3("GET", "requests/allowed_values", input).getJSONArray("assets"), "id");
        assertTrue(offered.contains(acmeAsset));
        assertFalse(offered.contains(mspAsset));
        // Naming the other asset is refused on the assets field, so the rule is enforced when
        // saving, not only in the picker.
        JSONObject refused = Http.v3("POST", "requests", in("request", "{\"subject\":\"Screen\",\"account\":{\"id\":\"" + acme.getString("id") + "\"},\"assets\":[{\"id\":\"" + mspAsset + "\"}]}"));
        assertEquals("assets", failedField(refused));
        JSONObject added = Http.v3("POST", "requests", in("request", "{\"subject\":\"Screen\",\"account\":{\"id\":\"" + acme.getString("id") + "\"},\"assets\":[{\"id\":\"" + acmeAsset + "\"}]}"));
        assertEquals(2000, status(added), added.toString());
    }

    // ---- endpoint-manager (DC) associations ----

    @Test
    void dcAssociationMapsACustomerToAnAccountAndIsCounted() throws Exception {
        JSONObject acme = account();
        // The counts are read before the add because other tests' accounts change them. Only the
        // differences are checked.
        long unmappedBefore = Http.v3("GET", "dcassociations/_get_unmapped_accounts", null).getJSONObject("dcassociations").getLong("unassociated_accounts_count");
        long mappedBefore = Http.v3("GET", "dcassociations/_get_mapped_accounts", null).getJSONObject("dcassociations").getLong("associated_accounts_count");
        // The id 901 given on the add is what the next assertion reads back as customer_id.
        JSONObject added = Http.v3("POST", "dcassociations", in("dcassociation", "{\"id\":\"901\",\"name\":\"Acme endpoints\",\"account\":{\"id\":\"" + acme.getString("id") + "\"}}"));
        assertEquals(2000, status(added), added.toString());
        // MSPDCAssociationHandler keeps the customer id given as the association's id
        assertEquals(901, added.getJSONObject("dcassociation").getLong("customer_id"));
        // One more mapped account and one fewer unmapped: the new account moves from one count to
        // the other.
        assertEquals(mappedBefore + 1, Http.v3("GET", "dcassociations/_get_mapped_accounts", null).getJSONObject("dcassociations").getLong("associated_accounts_count"));
        assertEquals(unmappedBefore - 1, Http.v3("GET", "dcassociations/_get_unmapped_accounts", null).getJSONObject("dcassociations").getLong("unassociated_accounts_count"));
    }

    // ---- backup approvers ----

    @Test
    void backupApproverMustBeOfTheApproversAccount() throws Exception {
        JSONObject acme = account();
        JSONObject beta = account();
        // Rita and Carl belong to Acme, and Bob to Beta.
        String rita = requester("Rita", acme.getString("id"));
        String carl = requester("Carl", acme.getString("id"));
        String bob = requester("Bob", beta.getString("id"));
        // Rita's backup from another account is refused on the backup_user field.
        JSONObject refused = Http.v3("POST", "backup_approvers", in("backup_approver", "{\"user\":{\"id\":\"" + rita + "\"},\"backup_user\":{\"id\":\"" + bob + "\"}}"));
        assertEquals("backup_user", failedField(refused));
        JSONObject added = Http.v3("POST", "backup_approvers", in("backup_approver", "{\"user\":{\"id\":\"" + rita + "\"},\"backup_user\":{\"id\":\"" + carl + "\"}}"));
        assertEquals(2000, status(added), added.toString());
        assertEquals(carl, added.getJSONObject("backup_approver").getJSONObject("backup_user").getString("id"));
        // MSPBackupApproverHandler: the users offered are the accounts' requesters
        List<String> offered = values(Http.v3("GET", "backup_approvers/allowed_values", new JSONObject().put("field", "user")).getJSONArray("user"), "id");
        assertTrue(offered.contains(rita));
        // The user with id 1 is not among them.
        assertFalse(offered.contains("1"));
    }

    /**
     * Adds a requester by first name to the account and answers his id. It fails at once if the
     * add is refused.
     */
    private static String requester(String name, String accountId) throws Exception {
        JSONObject added = Http.v3("POST", "requesters", in("requester", "{\"first_name\":\"" + name + "\",\"account\":{\"id\":\"" + accountId + "\"}}"));
        assertEquals(2000, status(added), added.toString());
        return added.getJSONObject("requester").getString("id");
    }

    // ---- roles ----

    @Test
    void rolesAddedAreListedExceptTheHiddenOnes() throws Exception {
        JSONObject added = Http.v3("POST", "roles", in("role", "{\"name\":\"Auditor\",\"description\":\"Reads the books\"}"));
        assertEquals(2000, status(added), added.toString());
        // The answer to this add is not checked. The test relies only on the name never being
        // listed.
        Http.v3("POST", "roles", in("role", "{\"name\":\"SCPSalesRep\"}"));
        // row_count 500 asks for a large page so the new role is not pushed off the list.
        List<String> names = values(Http.v3("GET", "roles", new JSONObject().put("list_info", new JSONObject().put("row_count", 500))).getJSONArray("roles"), "name");
        assertTrue(names.contains("Auditor"));
        // MSPRoleEntityHandler leaves out SCPSalesRep
        assertFalse(names.contains("SCPSalesRep"));
    }

    @Test
    void supportGroupRoleAssociationNamesTheSiteWithItsAccount() throws Exception {
        JSONObject acme = account();
        // The account's name is read back because account() keeps only the ids.
        String accountName = Http.v3("GET", "accounts/" + acme.getString("id"), null).getJSONObject("account").getString("name");
        String group = Http.v3("POST", "support_groups", in("support_group", "{\"name\":\"Field team\",\"site\":{\"id\":\"" + acme.getString("site") + "\"}}")).getJSONObject("support_group").getString("id");
        String role = Http.v3("POST", "roles", in("role", "{\"name\":\"Dispatcher\"}")).getJSONObject("role").getString("id");
        // The association links the new role with a support group placed on Acme's site.
        JSONObject added = Http.v3("POST", "support_group_role_associations", in("support_group_role_association", "{\"role\":{\"id\":\"" + role + "\"},\"support_group\":{\"id\":\"" + group + "\"}}"));
        assertEquals(2000, status(added), added.toString());
        String siteName = added.getJSONObject("support_group_role_association").getJSONObject("support_group").getJSONObject("site").getString("name");
        // The site is named with its account as a prefix, "account » site". Only the start of the
        // name is checked.
        assertTrue(siteName.startsWith(accountName + " \u00bb "), siteName);
    }

    // ---- users ----

    @Test
    void technicianIsAddedForTheSitesAccount() throws Exception {
        JSONObject acme = account();
        // Only a site of Acme is given. The account the technician works for is derived from it.
        JSONObject added = Http.v3("POST", "technicians", in("technician", "{\"first_name\":\"Tess\",\"account\":{\"id\":\"1\"},\"associated_sites\":[{\"id\":\"" + acme.getString("site") + "\"}]}"));
        assertEquals(2000, status(added), added.toString());
        // List.of checks that Acme is the only associated account and that it is not duplicated.
        assertEquals(List.of(acme.getString("id")), values(added.getJSONObject("technician").getJSONArray("associated_accounts"), "id"));
    }

    @Test
    void technicianGivenASiteOfAnotherAccountOnEditIsStoredWithThatAccount() throws Exception {
        JSONObject acme = account();
        JSONObject beta = account();
        String tess = Http.v3("POST", "technicians", in("technician", "{\"first_name\":\"Tess\",\"account\":{\"id\":\"1\"},\"associated_sites\":[{\"id\":\"" + acme.getString("site") + "\"}]}")).getJSONObject("technician").getString("id");
        // The edit adds Beta's site next to Acme's. The accounts are expected to follow the sites.
        Http.v3("PUT", "technicians/" + tess, in("technician", "{\"associated_sites\":[{\"id\":\"" + acme.getString("site") + "\"},{\"id\":\"" + beta.getString("site") + "\"}]}"));
        JSONArray accounts = Http.v3("GET", "technicians/" + tess, null).getJSONObject("technician").getJSONArray("associated_accounts");
        // A set, because the order in which accounts are stored is not tested.
        assertEquals(Set.of(acme.getString("id"), beta.getString("id")), new HashSet<>(values(accounts, "id")));
    }

    @Test
    void technicianHoldsTheRolesHeIsGivenOnAddAndEdit() throws Exception {
        String login = Http.unique("admin");
        // Ada gets role 1, a login and a password, so she can act under her own key.
        String id = Http.v3("POST", "technicians", in("technician", "{\"first_name\":\"Ada\",\"login_name\":\"" + login + "\",\"password\":\"pw\",\"account\":{\"id\":\"1\"},\"associated_roles\":[{\"id\":\"1\"}]}"))
                .getJSONObject("technician").getString("id");
        String key = Http.signIn(login, "pw").getJSONObject("details").getString("technicianKey");
        // With role 1 her key may add an account.
        assertEquals(2000, status(v3As(key, "POST", "accounts", in("account", "{\"name\":\"" + Http.unique("By Ada") + "\"}"))));
        String role = Http.v3("POST", "roles", in("role", "{\"name\":\"" + Http.unique("Helpdesk") + "\"}")).getJSONObject("role").getString("id");
        // The edit replaces her roles with a fresh role that was given nothing else, and sends
        // site 2 along with it.
        Http.v3("PUT", "technicians/" + id, in("technician", "{\"associated_roles\":[{\"id\":\"" + role + "\"}],\"associated_sites\":[{\"id\":\"2\"}]}"));
        // Only the new role remains after the edit, so the edit replaces roles rather than adding
        // to them.
        assertEquals(List.of(role), values(Http.v3("GET", "technicians/" + id, null).getJSONObject("technician").getJSONArray("associated_roles"), "id"));
        // The key from before the edit is now refused with status 4002. The role change therefore
        // applies to a sign-in that already exists.
        assertEquals(4002, status(v3As(key, "POST", "accounts", in("account", "{\"name\":\"" + Http.unique("By Ada") + "\"}"))));
    }

    /** A requester with a login holds the roles he is given, which are changed without his login name again (MSPUserBeanValidator). */
    @Test
    void requesterHoldsTheRolesHeIsGivenOnAddAndEdit() throws Exception {
        String account = Http.v3("POST", "accounts", in("account", "{\"name\":\"" + Http.unique("Acme") + "\"}")).getJSONObject("account").getString("id");
        // A requester with a login, given role 1002 on the add.
        String id = Http.v3("POST", "requesters", in("requester", "{\"first_name\":\"Pat\",\"login_name\":\"" + Http.unique("pat") + "\",\"password\":\"pw\",\"account\":{\"id\":\"" + account
                + "\"},\"associated_roles\":[{\"id\":\"1002\"}]}")).getJSONObject("requester").getString("id");
        assertEquals(List.of("1002"), values(Http.v3("GET", "users/" + id, null).getJSONObject("user").getJSONArray("associated_roles"), "id"));
        // The edit goes through the users path and sends only the roles, without the login name
        // again.
        JSONObject edited = Http.v3("PUT", "users/" + id, in("user", "{\"associated_roles\":[{\"id\":\"1001\"}]}"));
        assertEquals(2000, status(edited), edited.toString());
        // After the edit the role reads 1001 alone, replacing 1002.
        assertEquals(List.of("1001"), values(Http.v3("GET", "users/" + id, null).getJSONObject("user").getJSONArray("associated_roles"), "id"));
    }

    @Test
    void userValidatorRefusesBadInputNamingTheField() throws Exception {
        JSONObject acme = account();
        // MSPUserBeanValidator: neither account nor department
        assertEquals("department", failedField(Http.v3("POST", "requesters", in("requester", "{\"first_name\":\"Nobody\"}"))));
        // a technician belongs to the MSP's own organisation
        assertEquals("account", failedField(Http.v3("POST", "technicians", in("technician", "{\"first_name\":\"Out\",\"account\":{\"id\":\"" + acme.getString("id") + "\"},\"associated_sites\":[{\"id\":\"" + acme.getString("site") + "\"}]}"))));
        // a technician without roles needs his sites
        assertEquals("associated_sites", failedField(Http.v3("POST", "technicians", in("technician", "{\"first_name\":\"Siteless\",\"account\":{\"id\":\"1\"}}"))));
    }

    /** A user of the MSP's own organisation added with the status UNAPPROVED and a mail address; answers his id. */
    private static String unapprovedUser(String mail) throws Exception {
        // Sets org_user_status to UNAPPROVED directly on the add. The mail address is what the
        // approval test signs in with.
        JSONObject added = Http.v3("POST", "users", in("user", "{\"name\":\"" + Http.unique("Una") + "\",\"email_id\":\"" + mail + "\",\"org_user_status\":\"UNAPPROVED\",\"account\":{\"id\":\"1\"}}"));
        assertEquals(2000, status(added), added.toString());
        return added.getJSONObject("user").getString("id");
    }

    private static String userStatus(String id) throws Exception {
        // Reads the status text, such as ACTIVE, BLOCKED or UNAPPROVED, as the later tests compare
        // it.
        return Http.v3("GET", "users/" + id, null).getJSONObject("user").getString("org_user_status");
    }

    /** Approved with enable_login (setting Login.NotifyUser on), a user signs in with his mail address and the password of his login mail (logged, not sent). */
    @Test
    void unapprovedUserApprovedWithALoginSignsInWithTheMailedPassword() throws Exception {
        String mail = UUID.randomUUID() + "@example.com";
        String id = unapprovedUser(mail);
        // The logger handler may publish from a server thread while the test reads the list, so
        // the list is a CopyOnWriteArrayList.
        List<String> logged = new java.util.concurrent.CopyOnWriteArrayList<>();
        java.util.logging.Logger log = java.util.logging.Logger.getLogger("com.adventnet.servicedesk.notification.util.NotificationStringParser");
        java.util.logging.Handler handler = new java.util.logging.Handler() {
            public void publish(java.util.logging.LogRecord r) { logged.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        // The handler is attached before the approval so the notification message is caught.
        log.addHandler(handler);
        // The property is set only for the approval call. The finally block clears it and detaches
        // the handler, so later tests see neither.
        System.setProperty("Login.NotifyUser", "true");
        try {
            // The approval asks for enable_login and puts the user in department 1000.
            JSONObject approved = Http.v3("PUT", "users/" + id + "/approve", new JSONObject("{\"approve\":{\"operation\":\"enable_login\"},\"department\":{\"id\":\"1000\"}}"));
            assertEquals(2000, status(approved), approved.toString());
        } finally {
            System.clearProperty("Login.NotifyUser");
            log.removeHandler(handler);
        }
        // Takes the first message that names " to <mail>: ", then strips everything up to the last
        // ", password " (the .* is greedy). A message ending in ", password s3cret" yields
        // "s3cret". If no such message was logged, orElseThrow fails the test.
        String password = logged.stream().filter(m -> m.contains(" to " + mail + ": ")).findFirst().orElseThrow().replaceAll(".*, password ", "");
        assertEquals("ACTIVE", userStatus(id));
        // Signing in with the mail address as the login and the logged password must give a key.
        assertTrue(Http.signIn(mail, password).getJSONObject("details").has("technicianKey"));
    }

    /** The users' list filtered by UNAPPROVED (list_info filter_by) holds the unapproved users only. */
    @Test
    void unapprovedFilterListsOnlyUnapprovedUsers() throws Exception {
        String id = unapprovedUser(UUID.randomUUID() + "@example.com");
        // filter_by UNAPPROVED with row_count 1000, so the new user falls within the one page
        // read.
        JSONArray users = Http.v3("GET", "users", new JSONObject().put("list_info", new JSONObject().put("filter_by", "UNAPPROVED").put("row_count", 1000))).getJSONArray("users");
        assertTrue(values(users, "id").contains(id), users.toString());
        // The set of statuses must be exactly {UNAPPROVED}. Any other status in the page fails,
        // and an empty page would fail the contains check above.
        assertEquals(Set.of("UNAPPROVED"), new HashSet<>(values(users, "org_user_status")));
    }

    @Test
    void onlyAnUnapprovedUserIsMovedToSpam() throws Exception {
        String id = unapprovedUser(UUID.randomUUID() + "@example.com");
        // Moving to spam takes no input.
        assertEquals(2000, status(Http.v3("PUT", "users/" + id + "/move_to_spam", null)));
        // The spammed user can no longer be fetched and answers with status 4007.
        assertEquals(4007, status(Http.v3("GET", "users/" + id, null)));
        String active = Http.v3("POST", "users", in("user", "{\"name\":\"Active\",\"email_id\":\"active@example.com\",\"account\":{\"id\":\"1\"}}")).getJSONObject("user").getString("id");
        // An active user cannot be moved to spam, and the refusal names org_user_status.
        assertEquals("org_user_status", failedField(Http.v3("PUT", "users/" + active + "/move_to_spam", null)));
    }

    @Test
    void requesterIsBlockedAndUnblocked() throws Exception {
        String id = Http.v3("POST", "requesters", in("requester", "{\"name\":\"Bo\",\"account\":{\"id\":\"1\"}}")).getJSONObject("requester").getString("id");
        // The block_unblock input is a bare status object, not wrapped by in().
        assertEquals(2000, status(Http.v3("PUT", "users/" + id + "/block_unblock", new JSONObject().put("status", "block"))));
        assertEquals("BLOCKED", userStatus(id));
        // Blocking again is refused on org_user_status, so the operation needs the opposite
        // current status.
        assertEquals("org_user_status", failedField(Http.v3("PUT", "users/" + id + "/block_unblock", new JSONObject().put("status", "block"))));
        // A status other than block or unblock is refused on the status field.
        assertEquals("status", failedField(Http.v3("PUT", "users/" + id + "/block_unblock", new JSONObject().put("status", "freeze"))));
        assertEquals(2000, status(Http.v3("PUT", "users/" + id + "/block_unblock", new JSONObject().put("status", "unblock"))));
        assertEquals("ACTIVE", userStatus(id));
    }

    /** A requester of the MSP's own organisation becomes a technician (and back); one of a customer account may not. */
    @Test
    void requesterOfTheMSPBecomesATechnicianAndBack() throws Exception {
        JSONObject acme = account();
        // Cy is a requester of a customer account, so he may not become a technician.
        String customer = Http.v3("POST", "requesters", in("requester", "{\"name\":\"Cy\",\"account\":{\"id\":\"" + acme.getString("id") + "\"}}")).getJSONObject("requester").getString("id");
        JSONObject toTechnician = in("technician", "{\"associated_sites\":[{\"id\":\"" + acme.getString("site") + "\"}]}");
        // The refusal names the field Change_as_technician, spelled with that capital C.
        assertEquals("Change_as_technician", failedField(Http.v3("PUT", "users/" + customer + "/change_as_technician", toTechnician)));
        String login = Http.unique("tia");
        // Tia is a requester of account 1 with a login, so the changes can be checked through her
        // sign-ins.
        String id = Http.v3("POST", "requesters", in("requester", "{\"name\":\"Tia\",\"login_name\":\"" + login + "\",\"password\":\"pw\",\"account\":{\"id\":\"1\"}}")).getJSONObject("requester").getString("id");
        JSONObject changed = Http.v3("PUT", "users/" + id + "/change_as_technician", toTechnician);
        // The new technician's account comes from the site given, as with
        // technicianIsAddedForTheSitesAccount.
        assertEquals(List.of(acme.getString("id")), values(changed.getJSONObject("technician").getJSONArray("associated_accounts"), "id"), changed.toString());
        // Each change is checked by signing in again and reading technicianType.
        assertEquals("Technician", Http.signIn(login, "pw").getJSONObject("details").getString("technicianType"));
        assertEquals(2000, status(Http.v3("PUT", "technicians/" + id + "/change_as_user", null)));
        assertEquals("Requester", Http.signIn(login, "pw").getJSONObject("details").getString("technicianType"));
    }

    /** A requester's mail address given over V3 is shown, and his mail is his request, acknowledged to that address. */
    @Test
    void requestersMailAddressIsShownAndHisMailAcknowledgedToIt() throws Exception {
        String mail = UUID.randomUUID() + "@example.com";
        JSONObject added = Http.v3("POST", "requesters", in("requester", "{\"name\":\"Mae\",\"email_id\":\"" + mail + "\",\"account\":{\"id\":\"1\"}}")).getJSONObject("requester");
        assertEquals(mail, Http.v3("GET", "requesters/" + added.getString("id"), null).getJSONObject("requester").getString("email_id"));
        // The incoming mail is posted as a form with the display-name form "Someone <mail>" and an
        // empty body. The answer carries both the request and the notification sent.
        JSONObject answer = new JSONObject(Http.call("POST", "/IncomingMail.do", Http.form("from", "Someone <" + mail + ">", "subject", "Mine", "body", "")).body());
        // The sender's address matches Mae's mail, so the request is filed under Mae's id.
        assertEquals(added.getString("id"), answer.getJSONObject("request").getJSONObject("requester").getString("id"), answer.toString());
        assertEquals(mail, answer.getJSONObject("notification").getString("to"));
    }

    /** In a data-hosting setup (setting mdh.setup) a technician is not added over the API (MSPUserAPIUtil.isAuthorizedForAdd). */
    @Test
    void dataHostingSetupRefusesATechnicianAddedFromThePortal() throws Exception {
        // The property is set only around the add. The finally block clears it even if the
        // assertion fails.
        System.setProperty("mdh.setup", "true");
        try {
            JSONObject refused = Http.v3("POST", "technicians", in("technician", "{\"first_name\":\"Hal\",\"account\":{\"id\":\"1\"},\"associated_sites\":[{\"id\":\"2\"}]}"));
            // The add is refused with status 4002 while the property is set.
            assertEquals(4002, status(refused), refused.toString());
        } finally {
            System.clearProperty("mdh.setup");
        }
    }

    /** An unapproved user is neither offered nor taken as a request's requester from a technician without ModifyUnapprovedRequester. */
    @Test
    void unapprovedUserIsNotOfferedAsRequesterToATechnician() throws Exception {
        String id = unapprovedUser(UUID.randomUUID() + "@example.com");
        // A technician of site 2, made through technicianKey, who holds no other permission in
        // this test.
        String key = technicianKey("2");
        assertFalse(values(v3As(key, "GET", "requests/allowed_values", new JSONObject().put("field", "requester")).getJSONArray("requester"), "id").contains(id));
        // Naming the unapproved user directly on a new request is refused on the requester field,
        // not only hidden from the picker.
        assertEquals("requester", failedField(v3As(key, "POST", "requests", in("request", "{\"subject\":\"For Una\",\"account\":{\"id\":\"1\"},\"requester\":{\"id\":\"" + id + "\"}}"))));
    }

    /** A request names its requester with his account (MSPUserAPIUtil.getUserPartialData). */
    @Test
    void requestShowsItsRequestersAccount() throws Exception {
        JSONObject acme = account();
        String rita = Http.v3("POST", "requesters", in("requester", "{\"name\":\"Rita\",\"account\":{\"id\":\"" + acme.getString("id") + "\"}}")).getJSONObject("requester").getString("id");
        // The request is in Acme and names Rita as its requester.
        String request = Http.v3("POST", "requests", in("request", "{\"subject\":\"Printer\",\"account\":{\"id\":\"" + acme.getString("id") + "\"},\"requester\":{\"id\":\"" + rita + "\"}}")).getJSONObject("request").getString("id");
        JSONObject requester = Http.v3("GET", "requests/" + request, null).getJSONObject("request").getJSONObject("requester");
        // optString lets a missing account id fail as a mismatch instead of as an exception.
        assertEquals(acme.getString("id"), requester.getJSONObject("account").optString("id"), requester.toString());
    }

    /** An account manager lists only the users of the departments of his sites (MSPUserAPIUtil.getSiteRestrictedAccessCriteriaForNonTechnicianEntity). */
    @Test
    void accountManagerListsOnlyTheUsersOfHisSites() throws Exception {
        JSONObject acme = account();
        String acmeDepartment = null;
        // Walks every department and keeps the id of the last one whose site is Acme's default
        // site. The others leave the value unchanged. If none matches it stays null and is written
        // into the JSON text below as null.
        for (Object d : Http.v3("GET", "departments", new JSONObject().put("list_info", new JSONObject().put("row_count", 1000))).getJSONArray("departments")) {
            acmeDepartment = ((JSONObject) d).getJSONObject("site").getString("id").equals(acme.getString("site")) ? ((JSONObject) d).getString("id") : acmeDepartment;
        }
        // Rob is placed in Acme's department, which lies outside Mia's sites.
        String rob = Http.v3("POST", "requesters", in("requester", "{\"name\":\"Rob\",\"account\":{\"id\":\"" + acme.getString("id") + "\"},\"department\":{\"id\":\"" + acmeDepartment + "\"}}")).getJSONObject("requester").getString("id");
        String login = Http.unique("mia");
        // Mia is in department 1000 with site 2 and has a login, so she signs in below.
        String mia = Http.v3("POST", "requesters", in("requester", "{\"name\":\"Mia\",\"login_name\":\"" + login + "\",\"password\":\"pw\",\"account\":{\"id\":\"1\"},\"department\":{\"id\":\"1000\"},\"associated_sites\":[{\"id\":\"2\"}]}")).getJSONObject("requester").getString("id");
        // Account manager is switched on through the RequesterDef.do form with Save, not through
        // V3.
        Http.call("POST", "/RequesterDef.do", Http.form("id", mia, "updateButton", "Save", "isAccountManager", "true"));
        String key = Http.signIn(login, "pw").getJSONObject("details").getString("technicianKey");
        List<String> listed = values(v3As(key, "GET", "requesters", new JSONObject().put("list_info", new JSONObject().put("row_count", 1000))).getJSONArray("requesters"), "id");
        // One assertion covers both conditions, with the whole list as the failure message.
        assertTrue(listed.contains(mia) && !listed.contains(rob), listed.toString());
    }

    /** A technician picking a user sees each user's mail address and account (MSPUserAPIUtil.getDefaultIncludedAPIKeys). */
    @Test
    void userPickerShowsEachUsersMailAndAccount() throws Exception {
        JSONObject acme = account();
        String mail = UUID.randomUUID() + "@example.com";
        String rita = Http.v3("POST", "requesters", in("requester", "{\"name\":\"Rita\",\"email_id\":\"" + mail + "\",\"account\":{\"id\":\"" + acme.getString("id") + "\"}}")).getJSONObject("requester").getString("id");
        // The backup-approver picker for user is used as the user picker here.
        JSONArray offered = Http.v3("GET", "backup_approvers/allowed_values", new JSONObject().put("field", "user")).getJSONArray("user");
        // Finds Rita's row by its index in the id list. If she is not offered, indexOf gives -1
        // and getJSONObject(-1) throws.
        JSONObject ritaOffered = offered.getJSONObject(values(offered, "id").indexOf(rita));
        assertEquals(mail, ritaOffered.getString("email_id"), ritaOffered.toString());
        // optString so that a missing account id fails as a mismatch.
        assertEquals(acme.getString("id"), ritaOffered.getJSONObject("account").optString("id"), ritaOffered.toString());
    }

    // ---- CI relationships ----

    @Test
    void ciRelationshipOnlyWithinAnAccountOrTheMSPsOwn() throws Exception {
        JSONObject acme = account();
        JSONObject beta = account();
        // One CI on each account's default site, and one on site 2.
        String acmeCi = ci(acme.getString("site"));
        String betaCi = ci(beta.getString("site"));
        String mspCi = ci("2");
        // Relating Acme's CI to Beta's CI is refused as a whole with status 4000.
        JSONObject refused = Http.v3("POST", "cis/" + acmeCi + "/relationships", in("ci_relationship", "{\"parent_ci\":{\"id\":\"" + acmeCi + "\"},\"child_ci\":{\"id\":\"" + betaCi + "\"}}"));
        assertEquals(4000, status(refused));
        // Relating Acme's CI to the CI on site 2 is accepted.
        JSONObject added = Http.v3("POST", "cis/" + acmeCi + "/relationships", in("ci_relationship", "{\"parent_ci\":{\"id\":\"" + acmeCi + "\"},\"child_ci\":{\"id\":\"" + mspCi + "\"}}"));
        assertEquals(2000, status(added), added.toString());
        JSONArray relationships = Http.v3("GET", "cis/" + acmeCi + "/relationships", null).getJSONArray("relationships");
        // Exactly one relationship, so the refused one left nothing behind.
        assertEquals(1, relationships.length());
        assertEquals(mspCi, relationships.getJSONObject(0).getJSONObject("child_ci").getString("id"));
        // only an administrator relates CIs
        String acmeTech = technicianKey(acme.getString("site"));
        // The same relationship made with Acme's technician key is refused with status 4002.
        assertEquals(4002, status(v3As(acmeTech, "POST", "cis/" + acmeCi + "/relationships", in("ci_relationship", "{\"parent_ci\":{\"id\":\"" + acmeCi + "\"},\"child_ci\":{\"id\":\"" + mspCi + "\"}}"))));
    }

    private static String ci(String siteId) throws Exception {
        // The site id is written into the JSON unquoted, as a number, so it must be numeric text
        // or the JSON will not parse.
        return Http.v3("POST", "cis", in("ci", "{\"siteid\":" + siteId + "}")).getJSONObject("ci").getString("id");
    }

    // ---- field and form rules; service-catalog template SLAs ----

    @Test
    void formRuleAndTemplateSlaOfAnotherAccountAreRefusedToATechnician() throws Exception {
        JSONObject acme = account();
        JSONObject beta = account();
        String acmeTech = technicianKey(acme.getString("site"));
        // Form rules named rulename are tied to accounts through associated_accounts, one rule for
        // each account.
        String betaRule = Http.v3("POST", "form_rules", in("form_rule", "{\"rulename\":\"Beta only\",\"associated_accounts\":[{\"id\":\"" + beta.getString("id") + "\"}]}")).getJSONObject("form_rule").getString("id");
        String acmeRule = Http.v3("POST", "form_rules", in("form_rule", "{\"rulename\":\"Acme only\",\"associated_accounts\":[{\"id\":\"" + acme.getString("id") + "\"}]}")).getJSONObject("form_rule").getString("id");
        // MSPFFRHandler.isAuthorized
        assertEquals(4002, status(v3As(acmeTech, "GET", "form_rules/" + betaRule, null)));
        assertEquals(2000, status(v3As(acmeTech, "GET", "form_rules/" + acmeRule, null)));
        // MSPFFRHandler.getSearchCriteria: the rules of the account searched for, narrowed to a technician's accounts
        JSONObject ofBeta = new JSONObject().put("list_info", new JSONObject().put("search_criteria", new JSONArray().put(
                new JSONObject().put("field", "account.id").put("condition", "is").put("values", new JSONArray().put(beta.getString("id"))))));
        // Unrestricted, the search finds exactly Beta's rule. Beta is new, so it has no other
        // rule.
        assertEquals(List.of(betaRule), values(Http.v3("GET", "form_rules", ofBeta).getJSONArray("form_rules"), "id"));
        // The same search with Acme's key finds nothing, so the account searched for is narrowed
        // to the technician's own accounts.
        assertEquals(0, v3As(acmeTech, "GET", "form_rules", ofBeta).getJSONArray("form_rules").length());

        // Both SLA associations are for the template Laptop and differ only in account.
        String betaSla = Http.v3("POST", "service_template_sla_associations", in("service_template_sla_association", "{\"template\":\"Laptop\",\"accounts\":[{\"id\":\"" + beta.getString("id") + "\"}]}")).getJSONObject("service_template_sla_association").getString("id");
        String acmeSla = Http.v3("POST", "service_template_sla_associations", in("service_template_sla_association", "{\"template\":\"Laptop\",\"accounts\":[{\"id\":\"" + acme.getString("id") + "\"}]}")).getJSONObject("service_template_sla_association").getString("id");
        // MSPSCTemplateSLAAssociationHandler: scoped list and refused get
        List<String> listed = values(v3As(acmeTech, "GET", "service_template_sla_associations", new JSONObject().put("list_info", new JSONObject().put("row_count", 100))).getJSONArray("service_template_sla_associations"), "id");
        assertTrue(listed.contains(acmeSla));
        assertFalse(listed.contains(betaSla));
        // Fetching Beta's SLA association by id is refused to Acme's technician with status 4002.
        assertEquals(4002, status(v3As(acmeTech, "GET", "service_template_sla_associations/" + betaSla, null)));
    }

    /** An SLA association of a service template for an account names only user groups of that account (MSPUserGroupUtil.getAllowedUserGroupsForTemplate). */
    @Test
    void slaAssociationForAnAccountTakesOnlyThatAccountsUserGroups() throws Exception {
        JSONObject acme = account();
        JSONObject beta = account();
        String acmeGroup = Http.v3("POST", "user_groups", in("user_group", "{\"name\":\"Acme staff\",\"account\":{\"id\":\"" + acme.getString("id") + "\"}}")).getJSONObject("user_group").getString("id");
        String betaGroup = Http.v3("POST", "user_groups", in("user_group", "{\"name\":\"Beta staff\",\"account\":{\"id\":\"" + beta.getString("id") + "\"}}")).getJSONObject("user_group").getString("id");
        // The template is available to both accounts, so only the user group decides the outcome
        // below.
        String template = Http.v3("POST", "request_templates", in("request_template", "{\"name\":\"" + Http.unique("Laptop") + "\",\"associated_accounts\":[{\"id\":\"" + acme.getString("id") + "\"},{\"id\":\"" + beta.getString("id") + "\"}]}")).getJSONObject("request_template").getString("id");
        // A format string with one %s for the group id. It is filled with Beta's group first and
        // then with Acme's.
        String sla = "{\"template\":\"" + template + "\",\"accounts\":[{\"id\":\"" + acme.getString("id") + "\"}],\"user_groups\":[{\"id\":\"%s\"}]}";
        // The SLA association is for Acme, so Beta's group is refused on the user_groups field.
        JSONObject refused = Http.v3("POST", "service_template_sla_associations", in("service_template_sla_association", String.format(sla, betaGroup)));
        assertEquals("user_groups", failedField(refused), refused.toString());
        JSONObject added = Http.v3("POST", "service_template_sla_associations", in("service_template_sla_association", String.format(sla, acmeGroup)));
        assertEquals(2000, status(added), added.toString());
    }

    @Test
    void referenceToARowThatDoesNotExistIsRefused() throws Exception {
        // Each row holds the path, the entity key and an input that points at the id 987654, which
        // no row has.
        for (String[] entity : new String[][]{{"form_rules", "form_rule", "{\"rulename\":\"Ghost\",\"associated_accounts\":[{\"id\":\"987654\"}]}"},
                {"service_template_sla_associations", "service_template_sla_association", "{\"template\":\"Ghost\",\"accounts\":[{\"id\":\"987654\"}]}"},
                {"user_groups", "user_group", "{\"name\":\"Ghost\",\"account\":{\"id\":\"987654\"}}"},
                {"o365_domains", "o365_domain", "{\"domain\":{\"id\":\"987654\"}}"}}) {
            JSONObject answer = Http.v3("POST", entity[0], in(entity[1], entity[2]));
            // Each refusal carries 4001 in its first message.
            assertEquals(4001, answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), answer.toString());
            // The field named must occur as a quoted key in that row's input. This checks that the
            // refusal names one of the input's own fields without fixing which one.
            assertTrue(entity[2].contains("\"" + failedField(answer) + "\""), answer.toString());
        }
    }

    // ---- Office 365 domains ----

    @Test
    void o365DomainsAreListedForTheAccountsTheyAreSharedWith() throws Exception {
        JSONObject acme = account();
        JSONObject beta = account();
        String acmeName = "acme-" + UUID.randomUUID() + ".example";
        // Each domain belongs to account 1 and is shared with one account.
        String acmeDomain = o365Domain(acmeName, acme.getString("id"));
        String betaDomain = o365Domain("beta-" + UUID.randomUUID() + ".example", beta.getString("id"));
        // The O365 domain is added by pointing at the domain's id.
        JSONObject added = Http.v3("POST", "o365_domains", in("o365_domain", "{\"domain\":{\"id\":\"" + acmeDomain + "\"}}")).getJSONObject("o365_domain");
        String forAcme = added.getString("id");
        // The answer shows the domain by name, resolved from the id given.
        assertEquals(acmeName, added.getJSONObject("domain").getString("name"));
        String forBeta = Http.v3("POST", "o365_domains", in("o365_domain", "{\"domain\":{\"id\":\"" + betaDomain + "\"}}")).getJSONObject("o365_domain").getString("id");
        String acmeTech = technicianKey(acme.getString("site"));
        List<String> listed = values(v3As(acmeTech, "GET", "o365_domains", new JSONObject().put("list_info", new JSONObject().put("row_count", 100))).getJSONArray("o365_domains"), "id");
        assertTrue(listed.contains(forAcme));
        assertFalse(listed.contains(forBeta));
        // The unscoped list holds Beta's row, so its absence from Acme's list comes from scoping.
        assertTrue(values(Http.v3("GET", "o365_domains", new JSONObject().put("list_info", new JSONObject().put("row_count", 100))).getJSONArray("o365_domains"), "id").contains(forBeta));
    }

    /** A domain of the MSP, shared with the account when one is given. */
    private static String o365Domain(String name, String sharedWith) throws Exception {
        // The domain always belongs to account 1. A null sharedWith gives an empty shared_accounts
        // array rather than leaving the key out.
        JSONObject domain = new JSONObject().put("name", name).put("account", Http.ref("1"))
                .put("shared_accounts", sharedWith == null ? new JSONArray() : new JSONArray().put(Http.ref(sharedWith)));
        return Http.v3("POST", "domains", new JSONObject().put("domain", domain)).getJSONObject("domain").getString("id");
    }

    @Test
    void o365DiscoverySharesTheMSPsDomainWithTheAccountsOfItsUsers() throws Exception {
        JSONObject acme = account();
        // Shared with no account, so only discovery can make it visible to Acme.
        String domainId = o365Domain("gamma-" + UUID.randomUUID() + ".example", null);
        String forAcme = Http.v3("POST", "o365_domains", in("o365_domain", "{\"domain\":{\"id\":\"" + domainId + "\"}}")).getJSONObject("o365_domain").getString("id");
        String requesterId = Http.v3("POST", "requesters", in("requester", "{\"name\":\"Ann\",\"account\":{\"id\":\"" + acme.getString("id") + "\"}}")).getJSONObject("requester").getString("id");
        // the requester in that domain, as an earlier Office 365 discovery found him (Office 365 can't be reached here)
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO O365Users (DOMAINID, USERID) VALUES (?, ?)")) {
            // Both ids are parsed from the answers' strings. A non-numeric id would throw
            // NumberFormatException.
            ps.setLong(1, Long.parseLong(forAcme));
            ps.setLong(2, Long.parseLong(requesterId));
            ps.executeUpdate();
        }
        String acmeTech = technicianKey(acme.getString("site"));
        JSONObject all = new JSONObject().put("list_info", new JSONObject().put("row_count", 100));
        // Before discovery, Acme's technician does not see the domain.
        assertFalse(values(v3As(acmeTech, "GET", "o365_domains", all).getJSONArray("o365_domains"), "id").contains(forAcme));
        // Discovery for account 1 is started through the O365Settings.do form, and its body must
        // be the text success.
        assertEquals("success", Http.call("POST", "/O365Settings.do", Http.form("operation", "discover", "accountID", "1")).body());
        // MSPO365Util maps the domain to the account of its user (SharedDomainAccMapping)
        assertTrue(values(v3As(acmeTech, "GET", "o365_domains", all).getJSONArray("o365_domains"), "id").contains(forAcme));
    }

    // ---- user notifications ----

    @Test
    void userNotificationsListOnlyTheDesksOwnContents() throws Exception {
        // A notification added over V3 must appear in the list.
        String common = Http.v3("POST", "user_notifications", in("user_notification", "{\"name\":\"Request closed\",\"content\":\"Your request is closed\"}")).getJSONObject("user_notification").getString("id");
        List<String> listed = values(Http.v3("GET", "user_notifications", new JSONObject().put("list_info", new JSONObject().put("row_count", 100))).getJSONArray("user_notifications"), "id");
        assertTrue(listed.contains(common));
        // MSPUserNotificationHandler leaves out the accounts' notifications: the seed's 1, the MSP organisation's, given to each new account (NotifyRulesAccountMapping)
        assertFalse(listed.contains("1"));
    }

    // ---- links, configurations and reports ----

    @Test
    void requestLinksAndConfigurationCarryTheMSPOperations() throws Exception {
        JSONObject acme = account();
        // A request in Acme, so its links can include moving it to another account.
        String request = Http.v3("POST", "requests", in("request", "{\"subject\":\"Printer jam\",\"account\":{\"id\":\"" + acme.getString("id") + "\"}}")).getJSONObject("request").getString("id");
        JSONObject links = Http.v3("GET", "requests/" + request + "/links", null);
        assertEquals(2000, status(links), links.toString());
        // MSPLinksAPIUtil: a request of an account can be moved to another account
        assertTrue(links.toString().contains("\"change_account\""), links.toString());
        // MSPConfigurationsUtil
        assertTrue(Http.v3("GET", "configurations", null).getJSONObject("configuration").getJSONObject("request").has("change_request_billing_contract"));
    }

    @Test
    void reportOfAnAccountListsOnlyThatAccountsRows() throws Exception {
        JSONObject acme = account();
        JSONObject beta = account();
        // One replenishment per account, with no site given, so each takes its account's default
        // site.
        String acmeRow = Http.v3("POST", "asset_replenishments", in("asset_replenishment", "{\"account\":{\"id\":\"" + acme.getString("id") + "\"}}")).getJSONObject("asset_replenishment").getString("id");
        String betaRow = Http.v3("POST", "asset_replenishments", in("asset_replenishment", "{\"account\":{\"id\":\"" + beta.getString("id") + "\"}}")).getJSONObject("asset_replenishment").getString("id");
        // MSPAPIReportUtil puts the report's account and site into the search
        List<String> byAccount = values(Http.v3("GET", "reports/asset_replenishments", new JSONObject().put("account_id", beta.getString("id")).put("list_info", new JSONObject().put("row_count", 100))).getJSONArray("asset_replenishments"), "id");
        // Exactly Beta's row. Beta is new and has no other row.
        assertEquals(List.of(betaRow), byAccount);
        // site_id is Acme's default site, which the replenishment took over, so exactly Acme's row
        // is found.
        List<String> bySite = values(Http.v3("GET", "reports/asset_replenishments", new JSONObject().put("site_id", acme.getString("site")).put("list_info", new JSONObject().put("row_count", 100))).getJSONArray("asset_replenishments"), "id");
        assertEquals(List.of(acmeRow), bySite);
    }

    @Test
    void reportFoldersLeaveOutTheSupportGroupFolderWhileThoseReportsAreOff() throws Exception {
        // the folders of the seed, as an account's login URL lists them too
        String url = "folders" + UUID.randomUUID().toString().substring(0, 8);
        // The account gets that login URL, so the same API is also served under the "/<url>"
        // prefix.
        Http.v3("POST", "accounts", in("account", "{\"name\":\"Acc " + url + "\",\"loginurl\":\"" + url + "\"}"));
        // The empty path calls the API at the root. The second path calls it through the account's
        // login URL.
        for (String path : new String[]{"", "/" + url}) {
            // The call is made with Http.call and no key.
            JSONObject folders = new JSONObject(Http.call("GET", path + "/api/v3/reports/folders", null).body());
            assertEquals(2000, status(folders), folders.toString());
            List<String> names = values(folders.getJSONArray("report_folders"), "name");
            // The names are the folders' keys, such as sdp.report.folder.requests, not display
            // texts.
            assertTrue(names.contains("sdp.report.folder.requests"), names.toString());
            // MSPReportDataUtil hides the support-group (SGT) folder: feature.is_sgt_based_reports_enabled is off
            assertFalse(names.contains("sdp.report.folder.sgt"), names.toString());
        }
    }

    /** The assets a request may name can be narrowed to a site (MSPAssetEntityHandler). */
    @Test
    void requestAssetsCanBeNarrowedToASite() throws Exception {
        JSONObject acme = account();
        String acmeAsset = Http.v3("POST", "assets", in("asset", "{\"name\":\"Acme laptop\",\"account\":{\"id\":\"" + acme.getString("id") + "\"}}")).getJSONObject("asset").getString("id");
        // The request's account sits inside the request object, and a site condition is added in
        // list_info.
        JSONObject input = new JSONObject().put("field", "assets").put("request", new JSONObject().put("account", new JSONObject().put("id", acme.getString("id"))))
                .put("list_info", new JSONObject().put("search_criteria", new JSONObject().put("field", "site.id").put("condition", "is").put("value", acme.getString("site"))));
        JSONObject offered = Http.v3("GET", "requests/allowed_values", input);
        assertEquals(2000, status(offered), offered.toString());
        // Acme's asset has no site given, yet it is found when the search is narrowed to Acme's
        // default site.
        assertTrue(values(offered.getJSONArray("assets"), "id").contains(acmeAsset), offered.toString());
    }
}
