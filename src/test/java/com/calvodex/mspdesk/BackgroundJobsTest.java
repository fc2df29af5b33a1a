package com.calvodex.mspdesk;

import static com.calvodex.mspdesk.Http.in;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The background and shared parts, each reached over HTTP the way the platform starts it. */
class BackgroundJobsTest {

    /** The migration of the MSP's own account marks it as the MSP and the first entity, and passes the pre-checks. */
    @Test
    void migratesTheAccountsToTheCloudDesk() throws Exception {
        JSONObject answer = new JSONObject(Http.call("GET", "/OPtoODMigration.do?entity=account", null).body());
        assertEquals(0, answer.getJSONArray("pre_validation").length());
        JSONObject record = answer.getJSONArray("records").getJSONObject(0);
        assertTrue(record.getJSONObject("data").getJSONObject("account").getBoolean("is_msp"));
        assertTrue(record.getJSONObject("meta").getBoolean("isFirstEntity"));
        for (String entity : new String[]{"account_advisory", "account_attachment", "udf_field", "category", "org_role", "region", "role", "solution", "user_group"}) {
            assertTrue(new JSONObject(Http.call("GET", "/OPtoODMigration.do?entity=" + entity, null).body()).has("records"), entity);
        }
    }

    /** A role that views its account's data migrates without the site view and with customer access in place of site restriction (MSPRoleEntityMigrationHandler). */
    @Test
    void migratedRoleTakesCustomerAccessInPlaceOfSiteRestriction() throws Exception {
        String name = "Migrated role " + System.nanoTime();
        Http.call("POST", "/RoleDef.do", Http.form("addButton", "Save", "roleName", name, "accountControl", "ViewAssociatedAccountData",
                "accountControl", "ViewAssociatedSiteData", "accountControl", "Restrict site access"));
        JSONArray records = new JSONObject(Http.call("GET", "/OPtoODMigration.do?entity=role", null).body()).getJSONArray("records");
        String permissions = null;
        for (int i = 0; i < records.length(); i++) {
            JSONObject role = records.getJSONObject(i).getJSONObject("data").getJSONObject("role");
            if (name.equals(role.getString("name"))) {
                permissions = role.getJSONArray("permissions").toString();
            }
        }
        assertEquals(new JSONArray().put(new JSONObject().put("name", "ViewAssociatedAccountData")).put(new JSONObject().put("name", "RestrictCustomerAccess")).toString(), permissions);
    }

    /** An imported requester gets the account named in the CSV (MSPCSVUtil); a solution imported without accounts becomes global (MSPSolutionImportAgent). */
    @Test
    void importsRequestersIntoTheirAccountsAndSolutionsWithoutAccountsAsGlobal() throws Exception {
        String account = "Import Co " + System.nanoTime();
        String accountId = Http.v3("POST", "accounts", new JSONObject().put("account", new JSONObject().put("name", account))).getJSONObject("account").getString("id");
        JSONObject requesters = new JSONObject(Http.call("POST", "/ImportData.do", Http.form("module", "requester",
                "csv", "Name,Account\nJane Roe," + account + "\n", "map.name", "Name", "map.account", "Account")).body());
        assertEquals(accountId, requesters.getJSONArray("rows").getJSONObject(0).getJSONObject("result").getJSONObject("requester").getJSONObject("account").getString("id"));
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
        JSONObject site = Http.v3("GET", "sites/" + added.getJSONObject("default_site").getString("id"), null).getJSONObject("site");
        JSONObject answer = new JSONObject(Http.call("POST", "/ImportData.do", Http.form("module", "request",
                "csv", "Subject,Account,Site\nImported printer jam," + account + "," + site.getString("name") + "\n",
                "map.subject", "Subject", "map.account", "Account", "map.site", "Site")).body());
        JSONObject request = answer.getJSONArray("rows").getJSONObject(0).getJSONObject("result").getJSONObject("request");
        assertEquals(added.getString("id"), request.getJSONObject("account").getString("id"));
        assertEquals(site.getString("id"), request.getJSONObject("site").getString("id"));
    }

    /** An imported project goes to the account of its site, and its requester must be one of the account the row names (MSPProjectImportAgent). */
    @Test
    void importedProjectTakesRequestersOfItsAccountOnly() throws Exception {
        long now = System.nanoTime();
        String account = "Project Import Co " + now;
        String accountId = id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", account).put("default_site", new JSONObject().put("name", "Rollout site " + now)))), "account");
        String otherId = id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", "Project Import Other " + now))), "account");
        id(Http.v3("POST", "requesters", in("requester", new JSONObject().put("name", "Ann " + now).put("account", new JSONObject().put("id", accountId)))), "requester");
        id(Http.v3("POST", "requesters", in("requester", new JSONObject().put("name", "Ben " + now).put("account", new JSONObject().put("id", otherId)))), "requester");
        JSONArray rows = new JSONObject(Http.call("POST", "/ImportData.do", Http.form("module", "project",
                "csv", "Title,Account,Site,Requester\nRollout," + account + ",Rollout site " + now + ",Ann " + now + "\nMigration," + account + ",Rollout site " + now + ",Ben " + now + "\n",
                "map.title", "Title", "map.account", "Account", "map.site", "Site", "map.requester", "Requester")).body()).getJSONArray("rows");
        JSONObject project = rows.getJSONObject(0).getJSONObject("result").getJSONObject("project");
        assertEquals(accountId, project.getJSONArray("associated_accounts").getJSONObject(0).getString("id"), rows.toString());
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
        JSONObject request = new JSONObject(Http.call("POST", "/IncomingMail.do", Http.form("from", "administrator <admin@example.com>",
                "to", "support@example.com", "subject", "Printer jam", "body", "account: " + account + "\nThe printer is jammed.")).body()).getJSONObject("request");
        assertEquals(added.getString("id"), request.getJSONObject("account").getString("id"));
        assertEquals(added.getJSONObject("default_site").getString("id"), request.getJSONObject("site").getString("id"));
        assertTrue(Http.call("GET", "/NotificationContent.do?module=Task", null).body().contains("AccountName=Disp_AccountId"));
    }

    /** A request whose template has no approval stages set for its account gets the default name of its next level (MSPRequestMLAUtil). */
    @Test
    void nextApprovalLevelOfARequestIsNamedByItsAccountsStages() throws Exception {
        String requestId = Http.v3("POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Needs approval")))
                .getJSONObject("request").getString("id");
        assertEquals("level 1", new JSONObject(Http.call("GET", "/RequestApproval.do?woID=" + requestId, null).body()).getString("next_approval_level"));
    }

    /** A request goes level by level to the approvers its template's stages name for its account; the next level follows the stored ones. */
    @Test
    void approvalLevelsOfARequestFollowItsTemplatesStages() throws Exception {
        JSONObject mspAccount = new JSONObject().put("id", "1");
        String templateId = id(Http.v3("POST", "request_templates", in("request_template", new JSONObject().put("name", "Approved " + System.nanoTime()).put("serviceid", 5)
                .put("associated_accounts", new JSONArray().put(mspAccount)))), "request_template");
        JSONArray stages = new JSONArray();
        for (String name : new String[]{"Manager", "Director"}) {
            stages.put(new JSONObject().put("level", stages.length() + 1).put("display_name", name)
                    .put("approvers", new JSONObject().put("users", new JSONArray().put(new JSONObject().put("id", 1))).put("org_roles", new JSONArray())));
        }
        Http.v3("PUT", "request_templates/" + templateId + "/approval_configurations", new JSONObject().put("approval_accountid", 1).put("approval_configurations", new JSONObject()).put("approval_levels", stages));
        String requestId = id(Http.v3("POST", "requests", in("request", new JSONObject().put("subject", "New laptop").put("template", new JSONObject().put("id", templateId))
                .put("account", mspAccount).put("requester", new JSONObject().put("id", "1")))), "request");
        String path = "/RequestApproval.do?woID=" + requestId;
        assertEquals("Manager", new JSONObject(Http.call("POST", path, "").body()).getJSONArray("approval_levels").getJSONObject(0).getString("name"));
        JSONObject second = new JSONObject(Http.call("POST", path, "").body());
        assertEquals("Director", second.getJSONArray("approval_levels").getJSONObject(1).getString("name"));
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
        long now = System.currentTimeMillis();
        String accountId = id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", "Merge Co " + now))), "account");
        String planId = id(Http.v3("POST", "serviceplans", in("serviceplan", new JSONObject().put("name", "Merge plan " + now).put("plan_type", "Charge Per Hour")
                .put("bill_cycle", "Monthly").put("billingmode", new JSONObject().put("id", "1")).put("base_allowance", 100))), "serviceplan");
        String contractId = id(Http.v3("POST", "accountcontracts", in("accountcontract", new JSONObject().put("name", "Merge contract " + now)
                .put("account", new JSONObject().put("id", accountId)).put("serviceplan", new JSONObject().put("id", planId))
                .put("start_date", new JSONObject().put("value", String.valueOf(now - 86400000L))).put("expiry_date", new JSONObject().put("value", String.valueOf(now + 86400000L))))), "accountcontract");
        String parentId = id(Http.v3("POST", "requests", in("request", new JSONObject().put("subject", "Parent").put("account", new JSONObject().put("id", accountId))
                .put("accountcontract", new JSONObject().put("id", contractId)))), "request");
        String childId = id(Http.v3("POST", "requests", in("request", new JSONObject().put("subject", "Child").put("account", new JSONObject().put("id", accountId)))), "request");
        String worklogId = id(Http.v3("POST", "requests/" + childId + "/worklogs", in("request_worklog", new JSONObject().put("is_billable", true)
                .put("start_time", new JSONObject().put("value", String.valueOf(now - 1800000L))).put("end_time", new JSONObject().put("value", String.valueOf(now))))), "request_worklog");
        Http.call("POST", "/MergeRequests.do", Http.form("parentId", parentId, "childIds", childId));
        JSONObject worklog = Http.v3("GET", "requests/" + parentId + "/worklogs/" + worklogId, null).getJSONObject("request_worklog");
        assertEquals(contractId, worklog.getJSONObject("accountcontract").getString("id"));
        assertTrue(new JSONObject(Http.call("GET", "/ChatSettings.do", null).body()).getJSONObject("chat_settings").has("EXCLUDE_INCLUDE_ACCOUNTS"));
    }

    /** Saved chat settings keep the accounts chat is limited to (MSPChatUtil). */
    @Test
    void chatSettingsKeepTheAccountsChatIsLimitedTo() throws Exception {
        String accountId = id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", "Chat Co " + System.nanoTime()))), "account");
        JSONArray settings = new JSONArray().put(new JSONObject().put("parameter", "CHAT_INC_EXC_CRIT").put("value", "EXCLUDE"))
                .put(new JSONObject().put("parameter", "EXCLUDE_INCLUDE_ACCOUNTS").put("value", new JSONArray().put(new JSONObject().put("id", Long.valueOf(accountId))).toString()));
        Http.call("POST", "/ChatSettings.do", Http.form("input_data", settings.toString()));
        JSONArray accounts = new JSONObject(Http.call("GET", "/ChatSettings.do", null).body()).getJSONObject("chat_settings").getJSONArray("EXCLUDE_INCLUDE_ACCOUNTS");
        assertEquals(accountId, accounts.getJSONObject(0).get("id").toString(), accounts.toString());
    }

    /** With an account chosen, the AI reads only requests raised from that account's templates (MSPAIWorkOrderUtil). */
    @Test
    void aiReadsRequestsOfTheChosenAccountsTemplates() throws Exception {
        long now = System.nanoTime();
        String accountId = id(Http.v3("POST", "accounts", in("account", new JSONObject().put("name", "AI Co " + now))), "account");
        String templateId = id(Http.v3("POST", "request_templates", in("request_template", new JSONObject().put("name", "AI template " + now)
                .put("associated_accounts", new JSONArray().put(new JSONObject().put("id", accountId))))), "request_template");
        String fromTemplate = id(Http.v3("POST", "requests", in("request", new JSONObject().put("subject", "From template").put("account", new JSONObject().put("id", accountId))
                .put("template", new JSONObject().put("id", templateId)))), "request");
        String withoutTemplate = id(Http.v3("POST", "requests", in("request", new JSONObject().put("subject", "Without template").put("account", new JSONObject().put("id", accountId)))), "request");
        String chosen = new JSONObject(Http.call("GET", "/AIRequests.do?action=summary&persistentAccountId=" + accountId, null).body()).getJSONArray("requests").toString();
        assertTrue(chosen.contains(fromTemplate) && !chosen.contains(withoutTemplate), chosen);
        String all = new JSONObject(Http.call("GET", "/AIRequests.do?action=summary&persistentAccountId=0", null).body()).getJSONArray("requests").toString();
        assertTrue(all.contains(fromTemplate) && all.contains(withoutTemplate), all);
    }

    /** The timesheet's billable time sums the technician's billable worklogs of the period (MSPTimesheetUtil). */
    @Test
    void timesheetSumsTheTechniciansBillableTime() throws Exception {
        long now = System.currentTimeMillis();
        String period = "/Timesheet.do?startTime=" + (now - 3 * 3600000L) + "&endTime=" + (now + 3600000L);
        long before = new JSONObject(Http.call("GET", period, null).body()).getLong("billable_time");
        String accountId = Http.v3("POST", "accounts", new JSONObject().put("account", new JSONObject().put("name", "Timesheet Co " + now))).getJSONObject("account").getString("id");
        String requestId = Http.v3("POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Timesheet").put("account", new JSONObject().put("id", accountId)))).getJSONObject("request").getString("id");
        JSONObject worklog = new JSONObject().put("is_billable", true).put("owner", new JSONObject().put("id", "1")).put("start_time", new JSONObject().put("value", String.valueOf(now - 5400000L))).put("end_time", new JSONObject().put("value", String.valueOf(now)));
        Http.v3("POST", "requests/" + requestId + "/worklogs", new JSONObject().put("request_worklog", worklog));
        long after = new JSONObject(Http.call("GET", period, null).body()).getLong("billable_time");
        assertEquals(5400000L, after - before);
    }

    private static String id(JSONObject answer, String entity) {
        assertEquals("success", answer.getJSONObject("response_status").getString("status"), answer.toString());
        return answer.getJSONObject(entity).getString("id");
    }

    /** The cached site list of the account picker is dropped when an account (with its site) is added. */
    @Test
    void accountPickerCacheIsRenewedWhenAnAccountIsAdded() throws Exception {
        String picker = "/CustomSelect.do?page=1&callback=cb";
        Http.call("GET", picker, null);
        String name = "Cache Co " + System.nanoTime();
        Http.v3("POST", "accounts", new JSONObject().put("account", new JSONObject().put("name", name)));
        assertTrue(Http.call("GET", picker, null).body().contains(name + ", "));
    }
}
