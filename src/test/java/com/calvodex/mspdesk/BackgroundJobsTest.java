/*
 * Tests the service desk's background and shared features end to end over HTTP. Most tests first
 * set up accounts, sites, requesters, templates or settings through the v3 API or form posts. They
 * then call one endpoint and assert on the JSON or text it returns: the migration export, CSV
 * import, incoming mail, approvals, chat, timesheet or AI pages. All tests share one running
 * server and its data, so names get nanosecond or millisecond stamps or Http.unique, and records
 * are looked up by those names where lists grow. Two private helpers, migrated and id, find an
 * exported record by its text and unwrap an id after checking the response's success status.
 */
package com.calvodex.mspdesk;

import static com.calvodex.mspdesk.Http.in;
import static com.calvodex.mspdesk.Http.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The background and shared parts, each reached over HTTP the way the platform starts it. */
class BackgroundJobsTest {

    /** The migration of the MSP's own account marks it as the MSP and the first entity, and passes the pre-checks. */
    @Test
    void migratesTheAccountsToTheCloudDesk() throws Exception {
        // The test expects the first record of the account export to be the MSP's own account, and
        // reads an empty pre_validation array as the pre-checks passing.
        JSONObject answer = new JSONObject(Http.call("GET", "/OPtoODMigration.do?entity=account", null).body());
        assertEquals(0, answer.getJSONArray("pre_validation").length());
        JSONObject record = answer.getJSONArray("records").getJSONObject(0);
        assertTrue(record.getJSONObject("data").getJSONObject("account").getBoolean("is_msp"));
        assertTrue(record.getJSONObject("meta").getBoolean("isFirstEntity"));
        // Each of these entities only has to answer with a records key. The entity name is the
        // assertion message, so a failure names the entity that broke.
        for (String entity : new String[]{"account_advisory", "account_attachment", "udf_field", "category", "org_role", "region", "role", "solution", "user_group"}) {
            assertTrue(new JSONObject(Http.call("GET", "/OPtoODMigration.do?entity=" + entity, null).body()).has("records"), entity);
        }
    }

    /** A role that views its account's data migrates without the site view and with customer access in place of site restriction (MSPRoleEntityMigrationHandler). */
    @Test
    void migratedRoleTakesCustomerAccessInPlaceOfSiteRestriction() throws Exception {
        // The nanosecond suffix keeps the role name unique on a server that keeps data between
        // runs, so the loop below matches only this role.
        String name = "Migrated role " + System.nanoTime();
        // The accountControl field is sent three times to select three options. The expected
        // permissions below show the site view dropped and the site restriction replaced by
        // RestrictCustomerAccess.
        Http.call("POST", "/RoleDef.do", Http.form("addButton", "Save", "roleName", name, "accountControl", "ViewAssociatedAccountData",
                "accountControl", "ViewAssociatedSiteData", "accountControl", "Restrict site access"));
        JSONArray records = new JSONObject(Http.call("GET", "/OPtoODMigration.do?entity=role", null).body()).getJSONArray("records");
        // Stays null when no exported role has this name, so the equality below fails instead of
        // this lookup throwing.
        String permissions = null;
        for (int i = 0; i < records.length(); i++) {
            JSONObject role = records.getJSONObject(i).getJSONObject("data").getJSONObject("role");
            if (name.equals(role.getString("name"))) {
                // If the name were exported twice, the last matching role would win.
                permissions = role.getJSONArray("permissions").toString();
            }
        }
        // Compared as serialized JSON text, so the order (account view first, customer access
        // second) and the exact shape of each object both matter.
        assertEquals(new JSONArray().put(new JSONObject().put("name", "ViewAssociatedAccountData")).put(new JSONObject().put("name", "RestrictCustomerAccess")).toString(), permissions);
    }

    /**
     * What users entered migrates: the MSP's advisory under the cloud desk's names (AccountAdvisoryMigrationHandler), a numeric
     * account field, a file attached on the account form, an organisation role but not the account managers' one, and a region.
     */
    @Test
    void migratesAdvisoriesAccountFieldsAttachmentsOrgRolesAndRegionsUsersEntered() throws Exception {
        String name = Http.unique("Migrated");
        // Saving the MSP organization with an enabled advisory is what produces the
        // account_advisory record looked up next.
        Http.call("POST", "/OrgDef.do", Http.form("updateButton", "Save", "organizationName", "MSP Organization", "advisory", name, "enabled", "true"));
        JSONObject advisory = migrated("account_advisory", name);
        // The advisory must belong to customer 1, the same account id the approval and
        // data-hosting tests use for the MSP account. Its url has to start with the matching
        // customers/1/advisories/ path.
        assertEquals("1", advisory.getJSONObject("data").getJSONObject("advisory").getJSONObject("customer").getString("id"));
        assertTrue(advisory.getJSONObject("meta").getString("url").startsWith("customers/1/advisories/"), advisory.toString());
        // Removes every non-word character so the text can serve as a field name. For example,
        // "Migrated 42" becomes "Migrated42"; the same cleaned text later names the pick-list
        // field and the attached file.
        String field = name.replaceAll("\\W", "");
        // The count is read before the field is added, so the check below proves exactly one
        // udf_field record was added regardless of fields left by earlier runs.
        long fields = new JSONObject(Http.call("GET", "/OPtoODMigration.do?entity=udf_field", null).body()).getLong("total_count");
        Http.call("POST", "/AccountCIAdditionalFields.do", Http.form("mode", "add", "fieldName", field, "ciType", "Account", "fieldType", "single-line", "dataType", "Long"));
        assertEquals(fields + 1, new JSONObject(Http.call("GET", "/OPtoODMigration.do?entity=udf_field", null).body()).getLong("total_count"));
        // A single-line account field of data type Long is exported with the field type Numeric
        // Field.
        assertEquals("Numeric Field", migrated("udf_field", field).getJSONObject("data").getJSONObject("udf_field").getString("field_type"));
        // The pick-list values are passed as a JSON string with two entries. The export must list
        // both as allowed values, each with equal display_value and value.
        Http.call("POST", "/AccountCIAdditionalFields.do", Http.form("mode", "add", "fieldName", field + "Tier", "ciType", "Account", "fieldType", "pick-list",
                "dataType", "CHAR", "pickListJSON", "{\"values\":[\"Gold\",\"Silver\"]}"));
        JSONObject pickList = migrated("udf_field", field + "Tier").getJSONObject("data").getJSONObject("udf_field");
        assertEquals(2, pickList.getJSONArray("allowed_values").length(), pickList.toString());
        // This text match depends on the exported object's key order and on it having no spaces,
        // because it compares serialized JSON.
        assertTrue(pickList.toString().contains("{\"display_value\":\"Silver\",\"value\":\"Silver\"}"), pickList.toString());
        // Builds the multipart body by hand with the boundary "b". Each part opens with "--b", the
        // body closes with "--b--", and supportMailAddress goes as an empty part.
        String part = "--b\r\nContent-Disposition: form-data; name=\"";
        String body = part + "addButton\"\r\n\r\nSave\r\n" + part + "accountName\"\r\n\r\n" + name + "\r\n" + part + "supportMailAddress\"\r\n\r\n\r\n"
                + part + "attach\"; filename=\"" + field + ".txt\"\r\n\r\nserver room code\r\n--b--\r\n";
        // Sent directly with HttpClient and the admin key header, so the body keeps its multipart
        // content type. The response is ignored; the attachment export below is the check.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(Http.base() + "/AccountDef.do")).header("authtoken", Http.ADMIN_KEY)
                .header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // The attachment is found by its file name, the cleaned field name plus ".txt".
        JSONObject attachment = migrated("account_attachment", field + ".txt").getJSONObject("data").getJSONArray("attachment").getJSONObject(0);
        // file_path_op is read from this machine's disk, so the check only passes when the test
        // and the server share a file system.
        assertEquals("server room code", Files.readString(Path.of(attachment.getString("file_path_op"))));
        Http.call("POST", "/OrgRoles.do", Http.form("name", name));
        // Adds the account managers' role only so the next assertion can show it never reaches the
        // export: no exported org_role text may contain that name at all.
        Http.call("POST", "/OrgRoles.do", Http.form("name", "Account Manager"));
        // Called for its assertion alone, since migrated throws when no record contains the name.
        migrated("org_role", name);
        assertFalse(new JSONObject(Http.call("GET", "/OPtoODMigration.do?entity=org_role", null).body()).toString().contains("Account Manager"));
        Http.v3("POST", "regions", in("region", new JSONObject().put("name", name)));
        // Like the org role, the region is only checked to appear somewhere in the region export.
        migrated("region", name);
        // The account exists so the category below can refer to it. The export must keep that link
        // by the account's id.
        String accountId = Http.v3("POST", "accounts", in("account", new JSONObject().put("name", name))).getJSONObject("account").getString("id");
        Http.v3("POST", "categories", in("category", new JSONObject().put("name", name).put("associated_accounts", new JSONArray().put(Http.ref(accountId)))));
        JSONObject category = migrated("category", name).getJSONObject("data").getJSONObject("category");
        // The account id is expected as the first associated account. The whole category goes into
        // the message for a failure.
        assertEquals(accountId, category.getJSONArray("associated_accounts").getJSONObject(0).getString("id"), category.toString());
    }

    /**
     * Fetches the whole export for one entity and returns the first record whose serialized JSON
     * contains the text, so the text may sit in any field. A short text contained in another
     * record's data could match that record first. When nothing matches, it throws an
     * AssertionError naming the entity and listing all records, so callers can chain getters
     * without null checks.
     */
    private static JSONObject migrated(String entity, String text) throws Exception {
        JSONArray records = new JSONObject(Http.call("GET", "/OPtoODMigration.do?entity=" + entity, null).body()).getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).toString().contains(text)) {
                return records.getJSONObject(i);
            }
        }
        throw new AssertionError(entity + " " + records);
    }

    /** An imported requester gets the account named in the CSV (MSPCSVUtil); a solution imported without accounts becomes global (MSPSolutionImportAgent). */
    @Test
    void importsRequestersIntoTheirAccountsAndSolutionsWithoutAccountsAsGlobal() throws Exception {
        String account = "Import Co " + System.nanoTime();
        // The account is made through the v3 API so the CSV row can name it. The import must then
        // resolve that name back to this id.
        String accountId = Http.v3("POST", "accounts", new JSONObject().put("account", new JSONObject().put("name", account))).getJSONObject("account").getString("id");
        // The CSV has the header Name,Account and one row. The map.name and map.account fields tie
        // the importer's fields to those column headers.
        JSONObject requesters = new JSONObject(Http.call("POST", "/ImportData.do", Http.form("module", "requester",
                "csv", "Name,Account\nJane Roe," + account + "\n", "map.name", "Name", "map.account", "Account")).body());
        // Row 0 is the only data row, and its result carries the requester as created, including
        // the account the CSV named.
        assertEquals(accountId, requesters.getJSONArray("rows").getJSONObject(0).getJSONObject("result").getJSONObject("requester").getJSONObject("account").getString("id"));
        // This CSV has no account column at all, which is the case where the imported solution
        // must come out global.
        JSONObject answer = new JSONObject(Http.call("POST", "/ImportData.do", Http.form("module", "solution",
                "csv", "Title\nReset a password\n", "map.title", "Title")).body());
        JSONObject solution = answer.getJSONArray("rows").getJSONObject(0).getJSONObject("result").getJSONObject("solution");
        assertTrue(solution.getBoolean("is_global"));
        assertEquals("Reset a password", solution.getString("title"));
    }

    /** An imported request's site is found by name within the account it names (MSPRequestImportAgent). */
    @Test
    void importedRequestTakesTheNamedSiteOfItsAccount() throws Exception {
        String account = "Request Import Co " + System.nanoTime();
        JSONObject added = Http.v3("POST", "accounts", new JSONObject().put("account", new JSONObject().put("name", account))).getJSONObject("account");
        // The account answer gives only the default site's id. Fetching the site yields the name
        // the CSV row must use to pick that site within the account.
        JSONObject site = Http.v3("GET", "sites/" + added.getJSONObject("default_site").getString("id"), null).getJSONObject("site");
        JSONObject answer = new JSONObject(Http.call("POST", "/ImportData.do", Http.form("module", "request",
                "csv", "Subject,Account,Site\nImported printer jam," + account + "," + site.getString("name") + "\n",
                "map.subject", "Subject", "map.account", "Account", "map.site", "Site")).body());
        JSONObject request = answer.getJSONArray("rows").getJSONObject(0).getJSONObject("result").getJSONObject("request");
        // Both the account and the site named by the row must come back on the imported request by
        // id.
        assertEquals(added.getString("id"), request.getJSONObject("account").getString("id"));
        assertEquals(site.getString("id"), request.getJSONObject("site").getString("id"));
    }

    /** An imported project goes to the account of its site, and its requester must be one of the account the row names (MSPProjectImportAgent). */
    @Test
    void importedProjectTakesRequestersOfItsAccountOnly() throws Exception {
        // One stamp is shared by every name, so the account, its site and both requesters in the
        // CSV match one another.
        long now = System.nanoTime();
        String account = "Project Import Co " + now;
        // The account is created with a named default site, so a CSV row can name that site.
        String accountId = id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", account).put("default_site", new JSONObject().put("name", "Rollout site " + now)))), "account");
        String otherId = id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", "Project Import Other " + now))), "account");
        id(Http.v3("POST", "requesters", in("requester", new JSONObject().put("name", "Ann " + now).put("account", new JSONObject().put("id", accountId)))), "requester");
        // Ben belongs to the other account, yet the second CSV row names him under the first
        // account.
        id(Http.v3("POST", "requesters", in("requester", new JSONObject().put("name", "Ben " + now).put("account", new JSONObject().put("id", otherId)))), "requester");
        // Row one pairs the account with its own requester Ann; row two pairs the same account and
        // site with Ben from the other account.
        JSONArray rows = new JSONObject(Http.call("POST", "/ImportData.do", Http.form("module", "project",
                "csv", "Title,Account,Site,Requester\nRollout," + account + ",Rollout site " + now + ",Ann " + now + "\nMigration," + account + ",Rollout site " + now + ",Ben " + now + "\n",
                "map.title", "Title", "map.account", "Account", "map.site", "Site", "map.requester", "Requester")).body()).getJSONArray("rows");
        JSONObject project = rows.getJSONObject(0).getJSONObject("result").getJSONObject("project");
        // The project in row one must be associated with the account of the site it was given.
        assertEquals(accountId, project.getJSONArray("associated_accounts").getJSONObject(0).getString("id"), rows.toString());
        // Row two passes if it has no result or if its result status is anything but success, so
        // either way of reporting the refused row is accepted.
        assertTrue(!rows.getJSONObject(1).has("result") || !"success".equals(rows.getJSONObject(1).getJSONObject("result").getJSONObject("response_status").getString("status")), rows.toString());
    }

    /**
     * A mail naming an account in its body becomes a request of that account at its default site
     * (MSPRequestMailUtil); a task notification's $AccountName comes from the task's account field (MSPNotificationContentForm).
     */
    @Test
    void mailNamingAnAccountBecomesARequestOfThatAccount() throws Exception {
        String account = "Mail Co " + System.nanoTime();
        JSONObject added = Http.v3("POST", "accounts", new JSONObject().put("account", new JSONObject().put("name", account))).getJSONObject("account");
        // The body line "account: <name>" is the only thing tying this mail to the account. The
        // sender is the administrator and the body names no site.
        JSONObject request = new JSONObject(Http.call("POST", "/IncomingMail.do", Http.form("from", "administrator <admin@example.com>",
                "to", "support@example.com", "subject", "Printer jam", "body", "account: " + account + "\nThe printer is jammed.")).body()).getJSONObject("request");
        assertEquals(added.getString("id"), request.getJSONObject("account").getString("id"));
        // With no site given, the request must land at the account's default site.
        assertEquals(added.getJSONObject("default_site").getString("id"), request.getJSONObject("site").getString("id"));
        // Only checks that the task notification page text contains the mapping
        // AccountName=Disp_AccountId.
        assertTrue(Http.call("GET", "/NotificationContent.do?module=Task", null).body().contains("AccountName=Disp_AccountId"));
    }

    /**
     * A requester added over the v1 API at a site of their account mails in: the request is theirs at that site, acknowledged to
     * them from the RequesterInfo_E-Mail template; one added with only an account gets the request in that account (made from mail).
     */
    @Test
    void requestersMailBecomesTheirRequestAndIsAcknowledgedFromTheTemplate() throws Exception {
        String account = Http.unique("Mail Site Co");
        String accountId = id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", account))), "account");
        // A second site, the annex, is added to the account so the site chosen from the requester
        // can differ from the default.
        String siteId = id(Http.v3("POST", "sites", in("site", new JSONObject().put("name", account + " annex").put("account", ref(accountId)))), "site");
        // The nanosecond stamp makes the address unique, so the incoming mail matches only this
        // requester.
        String address = "vera" + System.nanoTime() + "@example.com";
        // The v1 API takes a form with format=json and an INPUT_DATA JSON whose operation.details
        // give the requester's name, address, site id and account name.
        Http.call("POST", "/sdpapi/admin/requester", Http.form("format", "json", "INPUT_DATA", new JSONObject().put("operation", new JSONObject().put("details",
                new JSONObject().put("name", "Vera").put("emailid", address).put("siteid", siteId).put("accountname", account))).toString()));
        // The body is empty, so the site can only come from the sender's requester record.
        JSONObject answer = new JSONObject(Http.call("POST", "/IncomingMail.do", Http.form("from", "Vera <" + address + ">", "subject", "Printer", "body", "")).body());
        assertEquals(siteId, answer.getJSONObject("request").getJSONObject("site").getString("id"), answer.toString());
        // The acknowledgement is compared as serialized JSON, so key order and the exact wording
        // both count; the account name must appear in both the subject and the description.
        assertEquals(new JSONObject().put("to", address).put("subject", "Your request to " + account + " has been received")
                .put("description", "Your request has been logged with the " + account + " service desk. We will get back to you soon.").toString(), answer.getJSONObject("notification").toString());
        String joe = Http.unique("Joe");
        // Joe is created with an account but no email address or site. The mail below from him
        // must still open the request in that account.
        Http.v3("POST", "requesters", in("requester", new JSONObject().put("name", joe).put("account", ref(accountId))));
        answer = new JSONObject(Http.call("POST", "/IncomingMail.do", Http.form("from", joe + " <joe@example.com>", "subject", "Scanner", "body", "")).body());
        // Only the account is checked for Joe's request, since he has no site of his own.
        assertEquals(accountId, answer.getJSONObject("request").getJSONObject("account").getString("id"), answer.toString());
    }

    /** An unknown sender is added as a requester of the account the mail names (MSPRequestMailUtil.modifyUserInputJSON), and the request is his. */
    @Test
    void unknownSendersMailNamingAnAccountBecomesARequestOfANewRequesterThere() throws Exception {
        String account = Http.unique("Stranger Co");
        String accountId = id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", account))), "account");
        // The address is fresh, so no requester exists for it when the mail arrives.
        String address = "stranger" + System.nanoTime() + "@example.com";
        JSONObject answer = new JSONObject(Http.call("POST", "/IncomingMail.do", Http.form("from", "Stan <" + address + ">", "subject", "Hello", "body", "account: " + account)).body());
        assertEquals(accountId, answer.getJSONObject("request").getJSONObject("account").getString("id"), answer.toString());
        // The request's requester id is looked up through the users endpoint to see the record
        // made from the mail.
        JSONObject requester = Http.v3("GET", "users/" + answer.getJSONObject("request").getJSONObject("requester").getString("id"), null).getJSONObject("user");
        assertEquals(address, requester.getString("email_id"));
        // The new requester must carry the sender's address and the account named in the mail's
        // body line.
        assertEquals(accountId, requester.getJSONObject("account").getString("id"));
    }

    /** A mail without field lines sent to an account's mail domain becomes a request of that account, answered with the reason (MSPRequestMailUtil). */
    @Test
    void mailToAnAccountsDomainBecomesItsRequestAndSaysWhy() throws Exception {
        // A nanosecond-stamped domain means only this account can match the mail's to-address.
        String domain = "d" + System.nanoTime() + ".example";
        String accountId = id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", Http.unique("Domain Co")).put("domain_name", new JSONArray().put(domain)))), "account");
        // The body is empty and the sender is the administrator, so only the to-address at the
        // account's domain can pick the account.
        JSONObject answer = new JSONObject(Http.call("POST", "/IncomingMail.do", Http.form("from", "administrator <admin@example.com>", "to", "help@" + domain, "subject", "Printer", "body", "")).body());
        assertEquals(accountId, answer.getJSONObject("request").getJSONObject("account").getString("id"), answer.toString());
        // The answer must say why the account was chosen; TOADDRESS is the value expected for a
        // match by recipient domain.
        assertEquals("TOADDRESS", answer.getString("request_account_reason"), answer.toString());
    }

    /** Of the assets a mail's field lines name, the request keeps those of its account (MSPRequestMailUtil.validateOtherFields). */
    @Test
    void mailKeepsOnlyTheAssetsOfTheRequestsAccount() throws Exception {
        String account = Http.unique("Asset Mail Co");
        String[] assets = new String[2];
        // Starts the body with the account line. The loop appends one assets line per asset,
        // giving for example "account: X\nassets: PC-a\nassets: PC-b".
        String lines = "account: " + account;
        for (int i = 0; i < 2; i++) {
            // Iteration 0 uses the account named in the mail; iteration 1 makes an unrelated
            // account whose asset must be dropped.
            String accountId = id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", i == 0 ? account : Http.unique("Other Co")))), "account");
            String name = Http.unique("PC");
            assets[i] = id(Http.v3("POST", "assets", in("asset", new JSONObject().put("name", name).put("account", ref(accountId)))), "asset");
            lines += "\nassets: " + name;
        }
        JSONObject answer = new JSONObject(Http.call("POST", "/IncomingMail.do", Http.form("from", "administrator <admin@example.com>", "subject", "Slow", "body", lines)).body());
        JSONArray kept = answer.getJSONObject("request").getJSONArray("assets");
        // Exactly one asset must remain, and it must be the one created under the mail's account.
        assertEquals(1, kept.length(), answer.toString());
        assertEquals(assets[0], kept.getJSONObject(0).getString("id"));
    }

    /**
     * A mail's template is kept only when it is one of the request's account (MSPRequestMailUtil.checkTemplateAvailability), and a
     * support group it names gives the request the group's site (getSiteFromGroup).
     */
    @Test
    void mailKeepsATemplateOfTheRequestsAccountAndTakesTheSiteOfItsGroup() throws Exception {
        String account = Http.unique("Template Mail Co");
        String accountId = id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", account))), "account");
        String annex = id(Http.v3("POST", "sites", in("site", new JSONObject().put("name", account + " annex").put("account", ref(accountId)))), "site");
        String group = Http.unique("Annex desk");
        // The support group sits at the annex site, so naming it in the mail should move the
        // request there rather than to the default site.
        Http.v3("POST", "support_groups", in("support_group", new JSONObject().put("name", group).put("site", ref(annex))));
        String[] templates = new String[2];
        for (int i = 0; i < 2; i++) {
            // Template 0 is associated with the mail's account; template 1 with a freshly made
            // other account.
            String ofAccount = i == 0 ? accountId : id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", Http.unique("Other Co")))), "account");
            templates[i] = Http.unique("Mail template");
            Http.v3("POST", "request_templates", in("request_template", new JSONObject().put("name", templates[i]).put("associated_accounts", new JSONArray().put(ref(ofAccount)))));
        }
        // The same mail is sent once per template, naming the account, that template and the
        // group.
        for (int i = 0; i < 2; i++) {
            JSONObject request = new JSONObject(Http.call("POST", "/IncomingMail.do", Http.form("from", "administrator <admin@example.com>", "subject", "Printer",
                    "body", "account: " + account + "\ntemplate: " + templates[i] + "\ngroup: " + group)).body()).getJSONObject("request");
            // The expected name is template 0's on the first pass and null on the second. isNull
            // covers a dropped template coming back as JSON null.
            assertEquals(i == 0 ? templates[0] : null, request.isNull("template") ? null : request.getJSONObject("template").getString("name"), request.toString());
            // Both passes must take the group's annex site, whether or not the template was kept.
            assertEquals(annex, request.getJSONObject("site").getString("id"), request.toString());
        }
    }

    /**
     * A reply naming a request (##id##) is added to it when its sender may see it (MSPRequestMailUtil.getWODOFromParentID), else, as
     * from a technician of another account only, it is a new request.
     */
    @Test
    void replyToARequestIsAddedToItOnlyFromASenderWhoMaySeeIt() throws Exception {
        String[] senders = new String[2];
        // Sender 0 becomes a requester of a new account. Sender 1 becomes a technician tied to a
        // different new account.
        for (int i = 0; i < 2; i++) {
            JSONObject account = Http.v3("POST", "accounts", in("account", new JSONObject().put("name", Http.unique("Reply Co")))).getJSONObject("account");
            senders[i] = "r" + System.nanoTime() + "@example.com";
            JSONObject user = new JSONObject().put("name", Http.unique("Rita")).put("first_name", "Rita").put("email_id", senders[i]).put("account", ref(account.getString("id")));
            // For the technician, put replaces the account with account 1 and sets the sites to
            // site 2 plus the new account's default site. The request from sender 0 is not in
            // those accounts.
            Http.v3("POST", i == 0 ? "requesters" : "technicians", in(i == 0 ? "requester" : "technician", i == 0 ? user
                    : user.put("account", ref("1")).put("associated_sites", new JSONArray().put(ref("2")).put(ref(account.getJSONObject("default_site").getString("id"))))));
        }
        // The first mail from the requester opens the request the later replies refer to.
        String requestId = new JSONObject(Http.call("POST", "/IncomingMail.do", Http.form("from", senders[0], "subject", "Printer", "body", "")).body()).getJSONObject("request").getString("id");
        // The request id between double hashes in the subject marks this mail as a reply to it.
        JSONObject reply = new JSONObject(Http.call("POST", "/IncomingMail.do", Http.form("from", senders[0], "subject", "RE: ##" + requestId + "## Printer", "body", "Still jammed")).body());
        // The whole answer is compared as text: it must hold only the reply-added status and the
        // request id.
        assertEquals(new JSONObject().put("status", "reply added").put("request", new JSONObject().put("id", requestId)).toString(), reply.toString());
        // The quotes around REPLY make the match hit a JSON string value in the request's history.
        assertTrue(Http.v3("GET", "requests/" + requestId + "/history", null).toString().contains("\"REPLY\""));
        JSONObject other = new JSONObject(Http.call("POST", "/IncomingMail.do", Http.form("from", senders[1], "subject", "RE: ##" + requestId + "## Printer", "body", "Me too")).body());
        // The technician's reply with the same subject must produce a different request id,
        // meaning it was not attached to the requester's request.
        assertFalse(requestId.equals(other.getJSONObject("request").getString("id")), other.toString());
    }

    /** A request whose template has no approval stages set for its account gets the default name of its next level (MSPRequestMLAUtil). */
    @Test
    void nextApprovalLevelOfARequestIsNamedByItsAccountsStages() throws Exception {
        // The request has no template or account, so no configured stages can name its levels.
        String requestId = Http.v3("POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Needs approval")))
                .getJSONObject("request").getString("id");
        // With no stages, the next level gets the default name "level 1".
        assertEquals("level 1", new JSONObject(Http.call("GET", "/RequestApproval.do?woID=" + requestId, null).body()).getString("next_approval_level"));
    }

    /** A request field referring to assets is kept in the "resources" group; one referring to accounts elsewhere is refused while the setting is off (MSPRequestUDFAgent). */
    @Test
    void requestFieldsReferOutsideResourcesOnlyWhenTheSettingAllows() throws Exception {
        String name = Http.unique("Laptop");
        // An asset reference in the resources group is the case expected to be accepted.
        JSONObject kept = new JSONObject(Http.call("POST", "/RequestAdditionalFields.do", Http.form("input_data",
                new JSONObject().put("name", name).put("field_group", "resources").put("reference_entity", new JSONObject().put("name", "asset")).toString())).body());
        assertEquals("success", kept.getString("status"), kept.toString());
        // An account reference in the general group is expected to be refused, with the error
        // naming reference_entity as the bad field.
        JSONObject refused = new JSONObject(Http.call("POST", "/RequestAdditionalFields.do", Http.form("input_data",
                new JSONObject().put("name", "Customer").put("field_group", "general").put("reference_entity", new JSONObject().put("name", "account")).toString())).body());
        assertEquals("reference_entity", refused.getString("field"), refused.toString());
        // The resources page must list the new field and offer asset among the entities it can
        // refer to.
        JSONObject page = new JSONObject(Http.call("GET", "/RequestAdditionalFields.do?context=resources", null).body());
        assertTrue(page.getJSONArray("udf_fields").toString().contains(name) && page.getJSONArray("entities_to_refer").toString().contains("\"asset\""), page.toString());
        // The general page must have entities_to_refer present but null.
        assertTrue(new JSONObject(Http.call("GET", "/RequestAdditionalFields.do?context=general", null).body()).isNull("entities_to_refer"));
    }

    /** A request goes level by level to the approvers its template's stages name for its account; the next level follows the stored ones. */
    @Test
    void approvalLevelsOfARequestFollowItsTemplatesStages() throws Exception {
        // The same account object is reused for both the template's associated account and the
        // request's account.
        JSONObject mspAccount = new JSONObject().put("id", "1");
        String templateId = id(Http.v3("POST", "request_templates", in("request_template", new JSONObject().put("name", "Approved " + System.nanoTime()).put("serviceid", 5)
                .put("associated_accounts", new JSONArray().put(mspAccount)))), "request_template");
        JSONArray stages = new JSONArray();
        // The level is read before each put, so Manager gets level 1 and Director level 2.
        for (String name : new String[]{"Manager", "Director"}) {
            stages.put(new JSONObject().put("level", stages.length() + 1).put("display_name", name)
                    .put("approvers", new JSONObject().put("users", new JSONArray().put(new JSONObject().put("id", 1))).put("org_roles", new JSONArray())));
        }
        // approval_accountid 1 ties these stages to account 1, the account the request below is
        // raised for.
        Http.v3("PUT", "request_templates/" + templateId + "/approval_configurations", new JSONObject().put("approval_accountid", 1).put("approval_configurations", new JSONObject()).put("approval_levels", stages));
        String requestId = id(Http.v3("POST", "requests", in("request", new JSONObject().put("subject", "New laptop").put("template", new JSONObject().put("id", templateId))
                .put("account", mspAccount).put("requester", new JSONObject().put("id", "1")))), "request");
        // Each POST to this path advances the request by one approval level on the server, so the
        // three POSTs below must run in this order.
        String path = "/RequestApproval.do?woID=" + requestId;
        // The first POST returns the first level named from the template's first stage.
        assertEquals("Manager", new JSONObject(Http.call("POST", path, "").body()).getJSONArray("approval_levels").getJSONObject(0).getString("name"));
        JSONObject second = new JSONObject(Http.call("POST", path, "").body());
        assertEquals("Director", second.getJSONArray("approval_levels").getJSONObject(1).getString("name"));
        // After two levels the next one is 3 by default, because the template has no third stage
        // to name it.
        assertEquals("level 3", second.getString("next_approval_level"));
        // The template has no third stage: that level needs its approvers named.
        assertEquals(400, Http.call("POST", path, "").statusCode());
    }

    /**
     * Merging a request into one under a contract moves its worklog to the parent and onto the parent's
     * contract (MSPConversationUtil); the chat settings carry the accounts chat is limited to (MSPChatUtil).
     */
    @Test
    void mergedRequestsWorklogTakesTheParentsContract() throws Exception {
        // Times are built as epoch milliseconds and sent as string values, as the contract and
        // worklog fields expect.
        long now = System.currentTimeMillis();
        String accountId = id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", "Merge Co " + now))), "account");
        String planId = id(Http.v3("POST", "serviceplans", in("serviceplan", new JSONObject().put("name", "Merge plan " + now).put("plan_type", "Charge Per Hour")
                .put("bill_cycle", "Monthly").put("billingmode", new JSONObject().put("id", "1")).put("base_allowance", 100))), "serviceplan");
        // The contract runs from one day before now to one day after (86400000 ms each way), so
        // the worklog's time falls inside it.
        String contractId = id(Http.v3("POST", "accountcontracts", in("accountcontract", new JSONObject().put("name", "Merge contract " + now)
                .put("account", new JSONObject().put("id", accountId)).put("serviceplan", new JSONObject().put("id", planId))
                .put("start_date", new JSONObject().put("value", String.valueOf(now - 86400000L))).put("expiry_date", new JSONObject().put("value", String.valueOf(now + 86400000L))))), "accountcontract");
        // Only the parent carries the contract; the child has the account but no contract.
        String parentId = id(Http.v3("POST", "requests", in("request", new JSONObject().put("subject", "Parent").put("account", new JSONObject().put("id", accountId))
                .put("accountcontract", new JSONObject().put("id", contractId)))), "request");
        String childId = id(Http.v3("POST", "requests", in("request", new JSONObject().put("subject", "Child").put("account", new JSONObject().put("id", accountId)))), "request");
        // A billable worklog of 30 minutes (1800000 ms) ending now, added to the child.
        String worklogId = id(Http.v3("POST", "requests/" + childId + "/worklogs", in("request_worklog", new JSONObject().put("is_billable", true)
                .put("start_time", new JSONObject().put("value", String.valueOf(now - 1800000L))).put("end_time", new JSONObject().put("value", String.valueOf(now))))), "request_worklog");
        // After the merge, the worklog is read through the parent's path under its old id, which
        // proves it moved there.
        Http.call("POST", "/MergeRequests.do", Http.form("parentId", parentId, "childIds", childId));
        JSONObject worklog = Http.v3("GET", "requests/" + parentId + "/worklogs/" + worklogId, null).getJSONObject("request_worklog");
        assertEquals(contractId, worklog.getJSONObject("accountcontract").getString("id"));
        // Only checks that the chat settings carry the accounts key at all.
        assertTrue(new JSONObject(Http.call("GET", "/ChatSettings.do", null).body()).getJSONObject("chat_settings").has("EXCLUDE_INCLUDE_ACCOUNTS"));
    }

    /** Saved chat settings keep the accounts chat is limited to, and the page offers each site named with its account (MSPChatUtil). */
    @Test
    void chatSettingsKeepTheAccountsChatIsLimitedTo() throws Exception {
        String name = "Chat Co " + System.nanoTime();
        JSONObject account = Http.v3("POST", "accounts", in("account", new JSONObject().put("name", name))).getJSONObject("account");
        String accountId = account.getString("id");
        // The account list travels as a JSON array serialized into a string, with the id as a
        // number. EXCLUDE is the criterion for this save.
        JSONArray settings = new JSONArray().put(new JSONObject().put("parameter", "CHAT_INC_EXC_CRIT").put("value", "EXCLUDE"))
                .put(new JSONObject().put("parameter", "EXCLUDE_INCLUDE_ACCOUNTS").put("value", new JSONArray().put(new JSONObject().put("id", Long.valueOf(accountId))).toString()));
        Http.call("POST", "/ChatSettings.do", Http.form("input_data", settings.toString()));
        JSONObject page = new JSONObject(Http.call("GET", "/ChatSettings.do", null).body());
        JSONArray accounts = page.getJSONObject("chat_settings").getJSONArray("EXCLUDE_INCLUDE_ACCOUNTS");
        // get("id").toString() makes the comparison pass whether the id comes back as a number or
        // a string.
        assertEquals(accountId, accounts.getJSONObject(0).get("id").toString(), accounts.toString());
        // The page's accounts list must have the saved account first.
        assertEquals(accountId, page.getJSONArray("accounts").getJSONObject(0).get("id").toString(), page.toString());
        // Sites are listed as account name, the right double angle quote "»", then site name, with
        // single spaces around the quote.
        assertTrue(page.getJSONArray("sites").toString().contains(name + " \u00bb " + account.getJSONObject("default_site").getString("name")), page.toString());
    }

    /** Chat limited to the accounts chosen (criterion INCLUDE) is on for a requester of such an account only (MSPChatUtil.isChatEnabled). */
    @Test
    void chatIsOnForRequestersOfTheIncludedAccountsOnly() throws Exception {
        String[] keys = new String[2];
        String included = null;
        for (int i = 0; i < 2; i++) {
            String accountId = id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", Http.unique("Chat Co")))), "account");
            // Keeps the first account's id only; only that account is included below.
            included = included == null ? accountId : included;
            String login = Http.unique("chatter");
            Http.v3("POST", "requesters", in("requester", new JSONObject().put("name", login).put("login_name", login).put("password", "pw").put("account", ref(accountId))));
            // Each requester signs in with the password set above, and the returned technicianKey
            // is used later to call as that requester.
            keys[i] = Http.signIn(login, "pw").getJSONObject("details").getString("technicianKey");
        }
        // INCLUDE with only the first account should switch chat on for that account's requesters
        // and off for others.
        JSONArray settings = new JSONArray().put(new JSONObject().put("parameter", "CHAT_INC_EXC_CRIT").put("value", "INCLUDE"))
                .put(new JSONObject().put("parameter", "EXCLUDE_INCLUDE_ACCOUNTS").put("value", new JSONArray().put(new JSONObject().put("id", Long.valueOf(included))).toString()));
        Http.call("POST", "/ChatSettings.do", Http.form("input_data", settings.toString()));
        // Passing a requester's key makes the page answer for that requester, so chat_enabled
        // differs between the two.
        assertTrue(new JSONObject(Http.call("GET", "/ChatSettings.do", null, keys[0]).body()).getBoolean("chat_enabled"));
        assertFalse(new JSONObject(Http.call("GET", "/ChatSettings.do", null, keys[1]).body()).getBoolean("chat_enabled"));
    }

    /** With an account chosen, the AI reads only requests raised from that account's templates (MSPAIWorkOrderUtil). */
    @Test
    void aiReadsRequestsOfTheChosenAccountsTemplates() throws Exception {
        long now = System.nanoTime();
        String accountId = id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", "AI Co " + now))), "account");
        String templateId = id(Http.v3("POST", "request_templates", in("request_template", new JSONObject().put("name", "AI template " + now)
                .put("associated_accounts", new JSONArray().put(new JSONObject().put("id", accountId))))), "request_template");
        // One request is raised from the account's template and one without a template, both in
        // the same account.
        String fromTemplate = id(Http.v3("POST", "requests", in("request", new JSONObject().put("subject", "From template").put("account", new JSONObject().put("id", accountId))
                .put("template", new JSONObject().put("id", templateId)))), "request");
        String withoutTemplate = id(Http.v3("POST", "requests", in("request", new JSONObject().put("subject", "Without template").put("account", new JSONObject().put("id", accountId)))), "request");
        // Choosing the account must return only the templated request. The ids are checked as text
        // within the serialized list.
        String chosen = new JSONObject(Http.call("GET", "/AIRequests.do?action=summary&persistentAccountId=" + accountId, null).body()).getJSONArray("requests").toString();
        assertTrue(chosen.contains(fromTemplate) && !chosen.contains(withoutTemplate), chosen);
        // With account id 0, both requests must appear.
        String all = new JSONObject(Http.call("GET", "/AIRequests.do?action=summary&persistentAccountId=0", null).body()).getJSONArray("requests").toString();
        assertTrue(all.contains(fromTemplate) && all.contains(withoutTemplate), all);
    }

    /**
     * The timesheet's billable time sums the technician's billable worklogs of the period (MSPTimesheetUtil), a worklog added
     * without an owner being the caller's; its technician view gives each request's account.
     */
    @Test
    void timesheetSumsTheTechniciansBillableTime() throws Exception {
        long now = System.currentTimeMillis();
        // The period runs from three hours before now to one hour after, in epoch milliseconds;
        // the new worklog lies inside it.
        String period = "/Timesheet.do?startTime=" + (now - 3 * 3600000L) + "&endTime=" + (now + 3600000L);
        // The billable time before adding the worklog is the baseline, so time from earlier runs
        // cancels out.
        long before = new JSONObject(Http.call("GET", period, null).body()).getLong("billable_time");
        String accountId = Http.v3("POST", "accounts", new JSONObject().put("account", new JSONObject().put("name", "Timesheet Co " + now))).getJSONObject("account").getString("id");
        String requestId = Http.v3("POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Timesheet").put("account", new JSONObject().put("id", accountId)))).getJSONObject("request").getString("id");
        // A billable worklog of 90 minutes (5400000 ms) ending now, with no technician given, so
        // it counts as the caller's.
        JSONObject worklog = new JSONObject().put("is_billable", true).put("start_time", new JSONObject().put("value", String.valueOf(now - 5400000L))).put("end_time", new JSONObject().put("value", String.valueOf(now)));
        // A set created_time shows the worklog was stored.
        assertFalse(Http.v3("POST", "requests/" + requestId + "/worklogs", new JSONObject().put("request_worklog", worklog)).getJSONObject("request_worklog").isNull("created_time"));
        JSONObject timesheet = new JSONObject(Http.call("GET", period, null).body());
        // The sum must grow by exactly 90 minutes, so any other billable worklog written in the
        // same window between the two reads would break this.
        assertEquals(5400000L, timesheet.getLong("billable_time") - before);
        // the technician view names the account of each request worked on
        JSONArray entries = timesheet.getJSONArray("entries");
        // Looks for the entry of this request by WORKORDERID. The key names contain a space, as
        // the timesheet returns them.
        for (int i = 0; i < entries.length(); i++) {
            if (requestId.equals(entries.getJSONObject(i).optString("WORKORDERID"))) {
                assertEquals(accountId, entries.getJSONObject(i).optString("WORKORDER ACCOUNTID"), entries.toString());
                // Returns on the first match; falling out of the loop means the request is missing
                // from the entries.
                return;
            }
        }
        throw new AssertionError(entries.toString());
    }

    /** Once the AD manager's settings set up its integration, its calls are written to the integration log (IntegLogger). */
    @Test
    void adManagerCallsAreLoggedOnceItsIntegrationIsSetUp() throws Exception {
        // The log level is set first; the unlock call is then expected to be logged.
        Http.call("POST", "/AdmpSettings.do", Http.form("logLevel", "1"));
        // The answer names a log file, read from this machine's disk. The test expects it to
        // record an empty allowed-domains list for unlockUser.
        JSONObject answer = new JSONObject(Http.call("GET", "/AdmpDomains.do?action=unlockUser&accountId=1", null).body());
        assertTrue(Files.readString(Path.of(answer.getString("log_file"))).contains("Allowed domains for unlockUser: []"), answer.toString());
    }

    /**
     * In a data-hosting setup (setting mdh.setup) the organisation page leaves the advisory out (MSPMDHSettings) and
     * opens outside edit mode too; a requester added there is in the adder's help desk and so may sign in.
     */
    @Test
    void dataHostingSetupLeavesTheAdvisoryOffTheOrganisationPage() throws Exception {
        String advisory = Http.unique("Hosted");
        Http.call("POST", "/OrgDef.do", Http.form("updateButton", "Save", "organizationName", "MSP Organization", "advisory", advisory, "enabled", "true"));
        // Before the setting, the edit page shows the advisory, so the absence below comes from
        // the setting.
        assertTrue(Http.call("GET", "/OrgDef.do?mode=edit", null).body().contains(advisory));
        // The property is set in the test's JVM, so the checks below rely on the server reading
        // properties of the same process.
        System.setProperty("mdh.setup", "true");
        try {
            assertFalse(Http.call("GET", "/OrgDef.do?mode=edit", null).body().contains(advisory));
            // Opening the page outside edit mode must still answer 200 in this setup.
            assertEquals(200, Http.call("GET", "/OrgDef.do", null).statusCode());
            String login = Http.unique("req");
            // The requester is put in account 1 and given a password, so the sign-in below can
            // test it.
            Http.v3("POST", "requesters", Http.in("requester", new JSONObject().put("first_name", "Ria").put("login_name", login).put("password", "pw").put("account", Http.ref("1"))));
            assertTrue(Http.signIn(login, "pw").getJSONObject("details").has("technicianKey"));
        } finally {
            // Cleared in finally so later tests run without the setting even when an assertion
            // above fails.
            System.clearProperty("mdh.setup");
        }
    }

    /**
     * Fails with the full answer unless its response_status is success, then returns the id of the
     * object wrapped under the same entity key.
     */
    private static String id(JSONObject answer, String entity) {
        assertEquals("success", answer.getJSONObject("response_status").getString("status"), answer.toString());
        return answer.getJSONObject(entity).getString("id");
    }

    /** The cached site list of the account picker is dropped when an account (with its site) is added. */
    @Test
    void accountPickerCacheIsRenewedWhenAnAccountIsAdded() throws Exception {
        String picker = "/CustomSelect.do?page=1&callback=cb";
        // The first call's answer is ignored; it fills the cached site list before the account
        // exists.
        Http.call("GET", picker, null);
        String name = "Cache Co " + System.nanoTime();
        Http.v3("POST", "accounts", new JSONObject().put("account", new JSONObject().put("name", name)));
        // The new name followed by ", " must appear, so a stale cached list fails here.
        assertTrue(Http.call("GET", picker, null).body().contains(name + ", "));
    }

    /** An imported request that names an account but no site is added in that account (MSPRequestImportAgent). */
    @Test
    void importedRequestWithoutASiteIsAddedInItsAccount() throws Exception {
        String account = Http.unique("Siteless Import Co");
        String accountId = id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", account))), "account");
        // The CSV has only Subject and Account columns, so no site is named.
        JSONObject answer = new JSONObject(Http.call("POST", "/ImportData.do", Http.form("module", "request",
                "csv", "Subject,Account\nImported scanner jam," + account + "\n", "map.subject", "Subject", "map.account", "Account")).body());
        JSONObject request = answer.getJSONArray("rows").getJSONObject(0).getJSONObject("result").getJSONObject("request");
        // The request must still be created in the named account.
        assertEquals(accountId, request.getJSONObject("account").getString("id"), answer.toString());
    }

    /** Chat limited to an account (criterion INCLUDE) is saved with the account's super group among its user groups (MSPChatUtil.addChatSettings). */
    @Test
    void chatLimitedToAnAccountKeepsItsSuperGroup() throws Exception {
        String name = Http.unique("Chat Co");
        String accountId = id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", name))), "account");
        // INCLUDE with only this account should save the account's super group among the chat user
        // groups.
        JSONArray settings = new JSONArray().put(new JSONObject().put("parameter", "CHAT_INC_EXC_CRIT").put("value", "INCLUDE"))
                .put(new JSONObject().put("parameter", "EXCLUDE_INCLUDE_ACCOUNTS").put("value", new JSONArray().put(new JSONObject().put("id", Long.valueOf(accountId))).toString()));
        Http.call("POST", "/ChatSettings.do", Http.form("input_data", settings.toString()));
        JSONObject page = new JSONObject(Http.call("GET", "/ChatSettings.do", null).body());
        // the account's super group is the user group named after it
        String superGroup = null;
        // Finds the user group named after the account; if several share the name, the last one
        // wins, and none leaves superGroup null.
        for (Object group : page.getJSONArray("user_groups")) {
            if (name.equals(((JSONObject) group).getString("name"))) {
                superGroup = ((JSONObject) group).get("id").toString();
            }
        }
        // The saved value is re-parsed from its text form, which works whether it is stored as a
        // string or an array.
        JSONArray saved = new JSONArray(page.getJSONObject("chat_settings").opt("EXCLUDE_INCLUDE_USER_GROUPS").toString());
        // The first saved user group must be the super group; a null superGroup fails here.
        assertEquals(superGroup, saved.getJSONObject(0).get("id").toString(), page.toString());
    }
}
