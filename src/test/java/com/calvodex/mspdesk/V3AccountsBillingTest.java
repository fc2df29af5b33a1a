/*
 * End-to-end tests of the V3 REST API covering accounts, sites, contracts, hour-based service
 * plans, billable worklogs, top-ups, bill rules, bill history, billing modes and cost items, all
 * sent over HTTP through the Http helpers. Most tests build their fixtures in the same order: an
 * account, then an hour-based plan, then a contract joining them, then a request under that
 * contract, and only then worklogs whose time draws on the contract's allowance. The add helper
 * asserts success and returns the new record's id, so a failed fixture step stops the test at that
 * step. Times travel as millisecond strings wrapped by time.
 */
package com.calvodex.mspdesk;

import static com.calvodex.mspdesk.Http.firstMessage;
import static com.calvodex.mspdesk.Http.in;
import static com.calvodex.mspdesk.Http.ref;
import static com.calvodex.mspdesk.Http.status;
import static com.calvodex.mspdesk.Http.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The V3 API: accounts, contracts, account groups, account TFA, service plans, top-ups, bill rules and history, worklogs with billing, billing modes, cost items. */
class V3AccountsBillingTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Contract dates and the
     * post-expiry notice are built and checked in these units.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Counter shared by every test in the JVM. Each call to incrementAndGet gives a new parent id,
     * so worklogs made in different runs of the loop never share a parent.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * Wraps a millisecond instant as the object the API takes for date-time fields, with the
     * number passed as a string under "value". For example, time(1000) gives {"value":"1000"}.
     */
    private static JSONObject time(long millis) {
        return new JSONObject().put("value", String.valueOf(millis));
    }

    /**
     * Creates a record through a POST and returns its id. The answer's full text goes into the
     * assertion as the failure message, so a refused fixture shows the server's reason. The id is
     * read from the object stored under the same key as the entity name, so the entity name given
     * here must match the key the server answers with.
     */
    private static String add(String path, String entity, JSONObject fields) throws Exception {
        JSONObject answer = Http.v3("POST", path, in(entity, fields));
        assertEquals("success", status(answer), answer.toString());
        return answer.getJSONObject(entity).getString("id");
    }

    /**
     * Minimal account with only a generated name. Tests that look up its default site fetch that
     * site separately.
     */
    private static String account() throws Exception {
        return add("accounts", "account", new JSONObject().put("name", unique("Acme")));
    }

    /** A "Charge Per Hour" plan of the given billing mode (1 allows usage beyond the allowance, 2 blocks it). */
    private static String hoursPlan(String billingMode, long allowance) throws Exception {
        // Monthly "Charge Per Hour" plan. The billing mode is sent as a reference to mode id "1"
        // or "2", and base_allowance sets the contract's starting hours. For example,
        // hoursPlan("1", 10) gives contracts whose total_allowance and remaining_allowance both
        // start at 10.0.
        return add("serviceplans", "serviceplan", new JSONObject().put("name", unique("Hours")).put("plan_type", "Charge Per Hour")
                .put("bill_cycle", "Monthly").put("billingmode", ref(billingMode)).put("base_allowance", allowance));
    }

    private static String contract(String accountId, String planId) throws Exception {
        // Both dates are taken from one clock reading, so the contract runs from a day before now
        // to 30 days after. It is therefore active at the moment the test uses it.
        long now = System.currentTimeMillis();
        // The start date is one DAY (86,400,000 ms) back and the expiry is 30 × DAY =
        // 2,592,000,000 ms ahead. contractEndingInThePastIsRefused relies on the same fields being
        // refused when the expiry is already past.
        return add("accountcontracts", "accountcontract", new JSONObject().put("name", unique("Contract")).put("account", ref(accountId))
                .put("serviceplan", ref(planId)).put("start_date", time(now - DAY)).put("expiry_date", time(now + 30 * DAY)));
    }

    private static String requestUnder(String accountId, String contractId) throws Exception {
        // Request tied to both the account and the contract, so its worklogs draw on that
        // contract's hours.
        return add("requests", "request", new JSONObject().put("subject", unique("Printer")).put("account", ref(accountId)).put("accountcontract", ref(contractId)));
    }

    /**
     * Billable worklog that ends now and began the given number of minutes earlier. For example,
     * worklog(90) starts at now − 5,400,000 ms, which the server reports as time_spent "5400000",
     * or 1.5 hours. Callers may put extra fields on the returned object before sending it.
     */
    private static JSONObject worklog(long minutes) {
        long now = System.currentTimeMillis();
        return new JSONObject().put("is_billable", true).put("start_time", time(now - minutes * 60000L)).put("end_time", time(now));
    }

    private static JSONObject getContract(String contractId) throws Exception {
        // Reads the contract afresh so that the allowance fields show what the server holds after
        // each worklog change.
        return Http.v3("GET", "accountcontracts/" + contractId, null).getJSONObject("accountcontract");
    }

    // ---- accounts

    @Test
    void accountIsAddedListedFetchedEditedAndDeleted() throws Exception {
        // The name is kept so that the list, fetch and edit checks below can look for it.
        String name = unique("Acme");
        JSONObject added = Http.v3("POST", "accounts", in("account", new JSONObject().put("name", name)));
        assertEquals("success", status(added), added.toString());
        String id = added.getJSONObject("account").getString("id");
        // A new account comes back with a default site that already has an id. Later tests reuse
        // this site as the account's home site.
        assertTrue(added.getJSONObject("account").getJSONObject("default_site").has("id"), "the listener gives the new account its default site");

        JSONArray listed = Http.v3("GET", "accounts", null).getJSONArray("accounts");
        // Searches the serialized list for the name wrapped in quotes, so a longer name that
        // merely contains it does not count as a match.
        assertTrue(listed.toString().contains("\"" + name + "\""));
        assertEquals(name, Http.v3("GET", "accounts/" + id, null).getJSONObject("account").getString("name"));

        // The PUT sends only description, and the echoed record must carry the new value.
        JSONObject edited = Http.v3("PUT", "accounts/" + id, in("account", new JSONObject().put("description", "Key customer")));
        assertEquals("Key customer", edited.getJSONObject("account").getString("description"));

        // After the delete, a fetch of the same id must answer with status_code 4007 inside
        // response_status instead of the record.
        assertEquals("success", status(Http.v3("DELETE", "accounts/" + id, null)));
        assertEquals(4007, Http.v3("GET", "accounts/" + id, null).getJSONObject("response_status").getInt("status_code"));
    }

    @Test
    void accountWithoutNameIsRefusedNamingTheField() throws Exception {
        // Covers both an empty name and a name that is left out entirely. Each case must fail and
        // name the field "name" in its first message.
        for (JSONObject fields : new JSONObject[]{new JSONObject().put("name", ""), new JSONObject().put("description", "no name")}) {
            JSONObject answer = Http.v3("POST", "accounts", in("account", fields));
            assertEquals("failed", status(answer));
            assertEquals("name", firstMessage(answer).getString("field"));
        }
    }

    /** The accounts' meta info for the fields a field referring to accounts may show leaves out the logos and the default site. */
    @Test
    void metaInfoForReferringFieldsLeavesOutLogosAndDefaultSite() throws Exception {
        // The "for" value asks for the field set used by fields that refer to accounts, rather
        // than the full account meta info.
        JSONObject fields = Http.v3("GET", "accounts/_metainfo", new JSONObject().put("for", "udf_refer_entity_fields")).getJSONObject("account").getJSONObject("fields");
        assertTrue(fields.has("name"), fields.toString());
        assertFalse(fields.has("head_logo") || fields.has("log_logo") || fields.has("default_site"), fields.toString());
    }

    @Test
    void loginUrlOfTheServersOwnPathsIsRefused() throws Exception {
        // A login URL of "API" is refused, and the first message names loginurl.
        JSONObject answer = Http.v3("POST", "accounts", in("account", new JSONObject().put("name", unique("Api")).put("loginurl", "API")));
        assertEquals("loginurl", firstMessage(answer).getString("field"), answer.toString());
        // After the refusal, the API path for account 1 is still served with HTTP 200.
        assertEquals(200, Http.call("GET", "/api/v3/accounts/1", null).statusCode());
    }

    @Test
    void announcementSiteMustBelongToItsOnlyAccount() throws Exception {
        String accountId = account();
        // The default site of account 1, which belongs to a different account from the one the
        // announcement is limited to.
        String mspSite = Http.v3("GET", "accounts/1", null).getJSONObject("account").getJSONObject("default_site").getString("id");
        // The announcement is limited to the new account alone, with all_accounts false, yet it
        // names a site of account 1. The refusal must therefore point at the site field.
        JSONObject answer = Http.v3("POST", "announcements", in("announcement", new JSONObject().put("title", unique("Outage"))
                .put("all_accounts", false).put("associated_accounts", new JSONArray().put(ref(accountId))).put("site", ref(mspSite))));
        assertEquals("failed", status(answer));
        assertEquals("site", firstMessage(answer).getString("field"));
    }

    @Test
    void mailDomainOfOneAccountIsRefusedToAnother() throws Exception {
        // nanoTime gives each run its own domain, so an earlier run's account cannot already hold
        // it.
        String domain = "acme" + System.nanoTime() + ".example";
        add("accounts", "account", new JSONObject().put("name", unique("Acme")).put("domain_name", new JSONArray().put(domain)));
        // A second account claiming the same domain fails with status_code 4008, and the failure
        // names domain_name.
        JSONObject answer = Http.v3("POST", "accounts", in("account", new JSONObject().put("name", unique("Globex")).put("domain_name", new JSONArray().put(domain))));
        assertEquals("failed", status(answer));
        assertEquals(4008, firstMessage(answer).getInt("status_code"));
        assertEquals("domain_name", firstMessage(answer).getString("field"));
    }

    @Test
    void accountKeepsItsDescriptionCountryAndMailDomainWhichItsDeletionFrees() throws Exception {
        String domain = "kept" + System.nanoTime() + ".example";
        // A single add carries the description, the country given by name, and the mail domain, so
        // the fetch below can check all three.
        String id = add("accounts", "account", new JSONObject().put("name", unique("Acme")).put("description", "Key customer").put("domain_name", new JSONArray().put(domain))
                .put("country", new JSONObject().put("name", "India")));
        JSONObject fetched = Http.v3("GET", "accounts/" + id, null).getJSONObject("account");
        assertEquals("Key customer", fetched.getString("description"));
        assertEquals("India", fetched.getJSONObject("country").getString("name"));
        assertEquals(domain, fetched.getJSONArray("domain_name").getString(0));
        assertEquals("success", status(Http.v3("DELETE", "accounts/" + id, null)));
        // After the first account is deleted, a new account can claim the same domain. add asserts
        // success, so this proves the deletion freed it.
        add("accounts", "account", new JSONObject().put("name", unique("Globex")).put("domain_name", new JSONArray().put(domain)));
    }

    @Test
    void technicianListsOnlyHisAccountsAndTheirSites() throws Exception {
        // acme is fetched in full because the test needs both its name and its default site id.
        JSONObject acme = Http.v3("GET", "accounts/" + account(), null).getJSONObject("account");
        String beta = account();
        // The key comes from V3AdminEntitiesTest.technicianKey for acme's default site. Every call
        // below that passes this key runs with it.
        String key = V3AdminEntitiesTest.technicianKey(acme.getJSONObject("default_site").getString("id"));
        // This call sends the key as the fourth argument, unlike the Http.v3 calls that the
        // fixtures use.
        String accounts = Http.call("GET", "/api/v3/accounts", null, key).body();
        assertTrue(accounts.contains("\"" + acme.getString("name") + "\""), accounts);
        // beta is checked by its quoted id, because its generated name never appears in this test.
        assertFalse(accounts.contains("\"id\":\"" + beta + "\""), accounts);
        JSONArray sites = new JSONObject(Http.call("GET", "/api/v3/sites", null, key).body()).getJSONArray("sites");
        // Every site returned with this key must belong to an account other than beta.
        for (int i = 0; i < sites.length(); i++) {
            assertFalse(beta.equals(sites.getJSONObject(i).getJSONObject("account").getString("id")), sites.toString());
        }
        // acme's own default site must be among them, which shows the list is not simply empty.
        assertTrue(sites.toString().contains("\"id\":\"" + acme.getJSONObject("default_site").getString("id") + "\""), sites.toString());
    }

    @Test
    void accountAddedOverTheApiHasItsCIAtItsDefaultSite() throws Exception {
        // Added through the API, not through the web form, so the account's CI comes from the API
        // path.
        JSONObject added = Http.v3("POST", "accounts", in("account", new JSONObject().put("name", unique("Acme")))).getJSONObject("account");
        String page = Http.call("GET", "/AccountDef.do?mode=edit&id=" + added.getString("id"), null).body();
        // The account's edit screen shows a numeric CI id in attr_ciId.
        assertTrue(WebScreensTest.shown(page, "attr_ciId").matches("\\d+"), page);
        // AccountListener moves the account's CI to its default site.
        assertEquals(added.getJSONObject("default_site").getLong("id"), Http.v3("GET", "cis/" + added.get("ciid"), null).getJSONObject("ci").getLong("siteid"));
    }

    @Test
    void siteNeedsAnAccountOfTheCallerAndKeepsIt() throws Exception {
        JSONObject acme = Http.v3("GET", "accounts/" + account(), null).getJSONObject("account");
        String beta = account();
        String key = V3AdminEntitiesTest.technicianKey(acme.getJSONObject("default_site").getString("id"));
        // Two site bodies sent with the key: one names no account and one names beta. Both must be
        // refused, naming the account field.
        for (JSONObject site : new JSONObject[]{new JSONObject().put("name", unique("Branch")), new JSONObject().put("name", unique("Branch")).put("account", ref(beta))}) {
            // Body sent as the form field input_data holding the wrapped site JSON, with the key
            // as the fourth argument.
            JSONObject answer = new JSONObject(Http.call("POST", "/api/v3/sites", Http.form("input_data", in("site", site).toString()), key).body());
            assertEquals("account", firstMessage(answer).getString("field"), answer.toString());
        }
        // Moving acme's default site to beta through Http.v3 must also be refused on the account
        // field.
        JSONObject moved = Http.v3("PUT", "sites/" + acme.getJSONObject("default_site").getString("id"), in("site", new JSONObject().put("account", ref(beta))));
        assertEquals("account", firstMessage(moved).getString("field"), moved.toString());
    }

    // ---- contracts

    @Test
    void contractIsActiveAndDefaultForItsAccountAndTakesItsRequests() throws Exception {
        String accountId = account();
        // Plan in mode "1" with 10 hours, so the contract starts with 10.0 total and 10.0
        // remaining.
        String contractId = contract(accountId, hoursPlan("1", 10));
        JSONObject contract = getContract(contractId);
        // Being the account's only contract, and running across the current time, it comes back
        // both active and default.
        assertTrue(contract.getBoolean("is_active_contract"));
        assertTrue(contract.getBoolean("is_default"));
        assertEquals(10.0, contract.getDouble("total_allowance"));
        assertEquals(10.0, contract.getDouble("remaining_allowance"));
        assertEquals("Charge Per Hour", contract.getJSONObject("serviceplan").getString("plan_type"));
        JSONObject edited = Http.v3("PUT", "accountcontracts/" + contractId, in("accountcontract", new JSONObject().put("description", "Support hours")));
        assertEquals("Support hours", edited.getJSONObject("accountcontract").getString("description"));

        // This request is made without a contract so that the association below is what ties it to
        // one.
        String requestId = add("requests", "request", new JSONObject().put("subject", unique("Network")).put("account", ref(accountId)));
        // The association endpoint takes a plain associate_requests array of references, not a
        // body wrapped by in.
        JSONObject associated = Http.v3("PUT", "accountcontracts/" + contractId + "/associate_requests",
                new JSONObject().put("associate_requests", new JSONArray().put(ref(requestId))));
        assertEquals("success", status(associated), associated.toString());
        // The request itself now reports the contract as its accountcontract.
        assertEquals(contractId, Http.v3("GET", "requests/" + requestId, null).getJSONObject("request").getJSONObject("accountcontract").getString("id"));
    }

    @Test
    void contractsOfferedToARequestCarryTheirPlanAndRemainingAllowance() throws Exception {
        String accountId = account();
        String contractId = contract(accountId, hoursPlan("1", 10));
        String requestId = requestUnder(accountId, contractId);
        // allowed_values for the accountcontract field lists the contracts the request may use.
        // Here the first entry must be this contract, still at its full 10.0 hours.
        JSONArray offered = Http.v3("GET", "requests/" + requestId + "/allowed_values", new JSONObject().put("field", "accountcontract")).getJSONArray("accountcontract");
        assertEquals(contractId, offered.getJSONObject(0).getString("id"));
        assertEquals("Charge Per Hour", offered.getJSONObject(0).getJSONObject("serviceplan").getString("plan_type"));
        assertEquals(10.0, offered.getJSONObject(0).getDouble("remaining_allowance"));
    }

    @Test
    void contractListOffersItsActiveExpiredAndUpcomingFilters() throws Exception {
        // The show_all group must hold exactly three filters. The expired one is matched by its
        // display_name key as stored.
        JSONArray filters = Http.v3("GET", "accountcontracts/filters", null).getJSONObject("contract_filters").getJSONArray("show_all");
        assertEquals(3, filters.length(), filters.toString());
        assertTrue(filters.toString().contains("\"display_name\":\"sdp.folder.contract.expiredcontracts\""), filters.toString());
    }

    @Test
    void contractEndingInThePastIsRefused() throws Exception {
        long now = System.currentTimeMillis();
        // The expiry is 2 × DAY ago and the start 30 × DAY ago, so the whole period lies in the
        // past and the add must fail.
        JSONObject answer = Http.v3("POST", "accountcontracts", in("accountcontract", new JSONObject().put("name", unique("Old")).put("account", ref(account()))
                .put("serviceplan", ref(hoursPlan("1", 10))).put("start_date", time(now - 30 * DAY)).put("expiry_date", time(now - 2 * DAY))));
        assertEquals("failed", status(answer));
    }

    // ---- worklogs with billing

    @Test
    void billableWorklogOnARequestConsumesTheContractsHours() throws Exception {
        String accountId = account();
        String contractId = contract(accountId, hoursPlan("1", 10));
        String requestId = requestUnder(accountId, contractId);

        // 90 billable minutes on a request under a 10-hour contract.
        JSONObject added = Http.v3("POST", "requests/" + requestId + "/worklogs", in("request_worklog", worklog(90)));
        assertEquals("success", status(added), added.toString());
        JSONObject worklog = added.getJSONObject("request_worklog");
        // The worklog takes its contract from the request.
        assertEquals(contractId, worklog.getJSONObject("accountcontract").getString("id"));
        // 90 × 60,000 = 5,400,000 ms.
        assertEquals("5400000", worklog.getJSONObject("time_spent").getString("value"));
        JSONObject contract = getContract(contractId);
        // 5,400,000 ms is 1.5 hours consumed, which leaves 10 − 1.5 = 8.5 hours.
        assertEquals(1.5, contract.getDouble("consumed_units"));
        assertEquals(8.5, contract.getDouble("remaining_allowance"));

        String worklogId = worklog.getString("id");
        // Replacing the times with a 60-minute span consumes 1.0 hour instead of 1.5, so 0.5 hours
        // go back and 9.0 remain.
        JSONObject edited = Http.v3("PUT", "requests/" + requestId + "/worklogs/" + worklogId, in("request_worklog", worklog(60)));
        assertEquals("success", status(edited), edited.toString());
        assertEquals(9.0, getContract(contractId).getDouble("remaining_allowance"));

        // The edit changed the existing worklog in place, so the request still lists just one,
        // under the same id.
        JSONArray listed = Http.v3("GET", "requests/" + requestId + "/worklogs", null).getJSONArray("worklogs");
        assertEquals(1, listed.length());
        assertEquals(worklogId, listed.getJSONObject(0).getString("id"));

        assertEquals("success", status(Http.v3("DELETE", "requests/" + requestId + "/worklogs/" + worklogId, null)));
        // Deleting the worklog returns its hour, so the contract is back to its full 10.0.
        assertEquals(10.0, getContract(contractId).getDouble("remaining_allowance"));
    }

    @Test
    void worklogMarkedBilledCountsInTheDashboardsBilledHours() throws Exception {
        String accountId = account();
        String requestId = requestUnder(accountId, contract(accountId, hoursPlan("1", 10)));
        // A 120-minute worklog, which the dashboard must later show as "2 h".
        String worklogId = Http.v3("POST", "requests/" + requestId + "/worklogs", in("request_worklog", worklog(120))).getJSONObject("request_worklog").getString("id");
        // The web list view marks the worklog as billed. The reply body is checked for a status of
        // 200 in its XML.
        assertTrue(Http.call("POST", "/WorkLogListView.do", Http.form("action", "Billed", "checkbox", worklogId)).body().contains("<status>200</status>"));
        // The Hours_Billed widget is asked for this account only, so other tests' worklogs do not
        // change the figure.
        JSONObject chart = new JSONObject(Http.call("GET", "/DashBoard.do?widgetId=Hours_Billed&persistentAccountId=" + accountId, null).body());
        assertEquals("2 h", chart.getJSONObject("Data").getString("Billed time"), chart.toString());
    }

    @Test
    void worklogAtASiteOpenAllDayRefusesNonOperationalTime() throws Exception {
        String accountId = account();
        String site = Http.v3("GET", "accounts/" + accountId, null).getJSONObject("account").getJSONObject("default_site").getString("id");
        // This request has no contract, so only the site's operation hours affect the worklog.
        String requestId = add("requests", "request", new JSONObject().put("subject", unique("Night work")).put("account", ref(accountId)));
        // Non-billable, claiming 600,000 ms (10 minutes) of non-operational time within a
        // 60-minute span.
        JSONObject nonOperational = worklog(60).put("is_billable", false).put("non_operational_time_spent", new JSONObject().put("value", "600000"));
        // Operation hours from 00:00:00 to 23:59:00 are set on the account's default site before
        // the worklog is sent. With the site open all day there is no non-operational time to
        // claim, so the worklog is refused on that field.
        add("operation_hours", "operation_hour", new JSONObject().put("site", ref(site)).put("start_time", "00:00:00").put("end_time", "23:59:00"));
        JSONObject answer = Http.v3("POST", "requests/" + requestId + "/worklogs", in("request_worklog", nonOperational));
        assertEquals("non_operational_time_spent", firstMessage(answer).optString("field"), answer.toString());
    }

    @Test
    void worklogOnATerminatedContractIsRefused() throws Exception {
        String accountId = account();
        String contractId = contract(accountId, hoursPlan("1", 10));
        String requestId = requestUnder(accountId, contractId);

        // Terminating the contract reports its own message. The request stays linked to the
        // contract afterwards.
        JSONObject terminated = Http.v3("PUT", "accountcontracts/" + contractId + "/terminate", null);
        assertEquals("The contract has been terminated.", firstMessage(terminated).getString("message"));

        // A 30-minute worklog on the same request must fail with the expired-contract message.
        JSONObject answer = Http.v3("POST", "requests/" + requestId + "/worklogs", in("request_worklog", worklog(30)));
        assertEquals("failed", status(answer));
        assertEquals("The contract of the request has expired.", firstMessage(answer).getString("message"));
        // The refused worklog consumed nothing, so consumed_units stays 0.0.
        assertEquals(0.0, getContract(contractId).getDouble("consumed_units"));
    }

    @Test
    void worklogsOfChangesProblemsAndReleasesStayWithTheirParent() throws Exception {
        // Each pair gives the path segment and the key the worklog is wrapped under for changes,
        // problems and releases.
        for (String[] module : new String[][]{{"changes", "change_worklog"}, {"problems", "problem_worklog"}, {"releases", "release_worklog"}}) {
            // Parent ids start at 900,001 and rise by one each time. None of these parents is
            // created first, so the worklog endpoints are tested on bare ids.
            long parent = 900000L + SEQ.incrementAndGet();
            JSONObject added = Http.v3("POST", module[0] + "/" + parent + "/worklogs", in(module[1], worklog(30)));
            assertEquals("success", status(added), added.toString());
            JSONArray listed = Http.v3("GET", module[0] + "/" + parent + "/worklogs", null).getJSONArray("worklogs");
            assertEquals(1, listed.length());
            // The 30 minutes read back as 30 × 60,000 = 1,800,000 ms.
            assertEquals("1800000", listed.getJSONObject(0).getJSONObject("time_spent").getString("value"));
            // A parent id 500,000 higher must list no worklogs, which shows the one just added
            // stays with its own parent.
            assertEquals(0, Http.v3("GET", module[0] + "/" + (parent + 500000L) + "/worklogs", null).getJSONArray("worklogs").length());
        }
    }

    @Test
    void worklogFormOfARequestUnderAnHourlyContractOffersThatContract() throws Exception {
        String accountId = account();
        String contractId = contract(accountId, hoursPlan("1", 10));
        String requestId = requestUnder(accountId, contractId);
        // The "form" context gives the meta info the worklog form uses for this request.
        JSONObject form = Http.v3("GET", "requests/" + requestId + "/worklogs/_metainfo", new JSONObject().put("context", "form")).getJSONObject("request_worklog");
        // A plan of type "Charge Per Hour" is reported here as contract_type "Hour Based".
        assertEquals("Hour Based", form.getJSONObject("contractInfo").getString("contract_type"), form.toString());
        // The id is read with get and toString, so it matches whether the server sends it as a
        // number or a string.
        assertEquals(contractId, form.getJSONObject("fields").getJSONObject("accountcontract").getJSONObject("default_value").get("id").toString());
        // with worklog types made mandatory, the form marks the worklog type field so
        com.calvodex.servicedesk.utils.FeatureConfigurator.IS_WORKLOG_TYPE_MANDATORY_ENABLED = true;
        // The static switch and the system property are both set before the form is read again.
        System.setProperty("Worklog.Mandate_WorklogType", "true");
        // Both are restored in the finally block even when the assertion fails. Otherwise the
        // changed setting would stay in the JVM for the tests that follow.
        try {
            form = Http.v3("GET", "requests/" + requestId + "/worklogs/_metainfo", new JSONObject().put("context", "form")).getJSONObject("request_worklog");
            assertTrue(form.getJSONObject("fields").getJSONObject("worklog_type").getBoolean("mandatory"), form.toString());
        } finally {
            com.calvodex.servicedesk.utils.FeatureConfigurator.IS_WORKLOG_TYPE_MANDATORY_ENABLED = false;
            System.clearProperty("Worklog.Mandate_WorklogType");
        }
    }

    @Test
    void worklogMadeNonBillableDropsItsTimeSplitAndOneWithoutAContractKeepsItsCharges() throws Exception {
        String accountId = account();
        String requestId = requestUnder(accountId, contract(accountId, hoursPlan("1", 10)));
        // A 60-minute billable worklog under the contract.
        String worklogId = add("requests/" + requestId + "/worklogs", "request_worklog", worklog(60));
        String path = "requests/" + requestId + "/worklogs/" + worklogId;
        // While billable, the worklog reports its time split, with 3,600,000 ms operational.
        assertEquals("3600000", Http.v3("GET", path, null).getJSONObject("request_worklog").getJSONObject("operational_time_spent").getString("value"));
        // The PUT sends only is_billable false.
        assertEquals("success", status(Http.v3("PUT", path, in("request_worklog", new JSONObject().put("is_billable", false)))));
        // After that change the split is gone and operational_time_spent reads as JSON null.
        assertTrue(Http.v3("GET", path, null).getJSONObject("request_worklog").isNull("operational_time_spent"));

        // A request with no contract, for comparison.
        String plainRequest = add("requests", "request", new JSONObject().put("subject", unique("Mouse")).put("account", ref(accountId)));
        // 30 minutes plus an other_cost of 5.
        add("requests/" + plainRequest + "/worklogs", "request_worklog", worklog(30).put("other_cost", 5));
        JSONObject plain = Http.v3("GET", "requests/" + plainRequest + "/worklogs", null).getJSONArray("worklogs").getJSONObject(0);
        // Without a contract the worklog's other cost is kept, and total_cost reads 5.0.
        assertEquals(5.0, plain.getDouble("total_cost"), plain.toString());
    }

    @Test
    void billedThroughOffersOnlyTheDesksOwnModesAndOnlyToWhoMayMarkWorklogsBilled() throws Exception {
        String accountId = account();
        String requestId = requestUnder(accountId, contract(accountId, hoursPlan("1", 10)));
        String mode = unique("Invoice");
        // A billing mode the desk adds itself, which must appear among the offered values.
        add("worklog_billing_modes", "worklog_billing_mode", new JSONObject().put("name", mode));
        String offered = Http.v3("GET", "requests/" + requestId + "/worklogs/allowed_values", new JSONObject().put("field", "billed_through")).toString();
        // The new mode is offered, while the quoted names "Job Sheet" and "Contract" must not
        // appear in the answer.
        assertTrue(offered.contains(mode) && !offered.contains("\"Job Sheet\"") && !offered.contains("\"Contract\""), offered);
        String mspSite = Http.v3("GET", "accounts/1", null).getJSONObject("account").getJSONObject("default_site").getString("id");
        // Key for account 1's default site, used for the refused call below.
        String technician = V3AdminEntitiesTest.technicianKey(mspSite);
        // The field is sent as the input_data query parameter, because this call goes through
        // Http.call and not Http.v3.
        String query = Http.form("input_data", new JSONObject().put("field", "billed_through").toString());
        // With this key the same allowed_values lookup answers HTTP 403.
        assertEquals(403, Http.call("GET", "/api/v3/worklogs/allowed_values?" + query, null, technician).statusCode());
    }

    @Test
    void worklogsOutsideARequestShowNeitherContractNorChargePerHourFields() throws Exception {
        // Meta info of the worklog module itself, outside any request.
        JSONObject fields = Http.v3("GET", "worklogs/_metainfo", null).getJSONObject("worklog").getJSONObject("fields");
        assertTrue(fields.has("time_spent") && fields.has("is_billable"), fields.toString());
        // None of the contract or charge-per-hour fields may be present here, while the time_spent
        // and is_billable fields checked above must be.
        for (String hidden : new String[]{"accountcontract", "billable_time", "operational_time_spent", "holiday_cost"}) {
            assertFalse(fields.has(hidden), hidden);
        }
    }

    @Test
    void worklogSearchOnCostsIsRefusedToATechnicianWhoMayNotSeeThem() throws Exception {
        // Search criteria on total_cost is 0.
        JSONObject search = new JSONObject().put("list_info", new JSONObject().put("search_criteria",
                new JSONObject().put("field", "total_cost").put("condition", "is").put("value", 0)));
        // The same search succeeds through Http.v3.
        assertEquals("success", status(Http.v3("GET", "worklogs", search)));
        String mspSite = Http.v3("GET", "accounts/1", null).getJSONObject("account").getJSONObject("default_site").getString("id");
        String technician = V3AdminEntitiesTest.technicianKey(mspSite);
        // Sent with the key of account 1's site, the search must fail and name total_cost.
        JSONObject refused = new JSONObject(Http.call("GET", "/api/v3/worklogs?" + Http.form("input_data", search.toString()), null, technician).body());
        assertEquals("failed", status(refused));
        assertEquals("total_cost", firstMessage(refused).getString("field"));
    }

    // ---- account groups

    @Test
    void accountGroupKeepsItsAccounts() throws Exception {
        String accountId = account();
        // Group created already holding the new account.
        String groupId = add("account_groups", "account_group", new JSONObject().put("name", unique("Group"))
                .put("associated_accounts", new JSONArray().put(ref(accountId))));
        // Renaming through PUT without sending associated_accounts must leave the group's accounts
        // in place.
        JSONObject edited = Http.v3("PUT", "account_groups/" + groupId, in("account_group", new JSONObject().put("name", unique("Renamed"))));
        assertEquals(accountId, edited.getJSONObject("account_group").getJSONArray("associated_accounts").getJSONObject(0).getString("id"));
        // The group's id appears quoted in the list of all groups.
        assertTrue(Http.v3("GET", "account_groups", null).getJSONArray("account_groups").toString().contains("\"" + groupId + "\""));
        assertEquals("success", status(Http.v3("DELETE", "account_groups/" + groupId, null)));
    }

    // ---- account two-factor settings

    @Test
    void accountTfaSettingsHistoryNamesTheSetting() throws Exception {
        // The record is added, then edited, then deleted, and each step is expected to leave one
        // history entry.
        String id = add("tfa_configurations", "tfa_configuration", new JSONObject().put("name", unique("TFA")).put("isenabled", true).put("modes", "email"));
        Http.v3("PUT", "tfa_configurations/" + id, in("tfa_configuration", new JSONObject().put("isenabled", false)));
        Http.v3("DELETE", "tfa_configurations/" + id, null);
        // History is still read after the delete, by the same id.
        JSONArray history = Http.v3("GET", "tfa_configurations/" + id + "/history", null).getJSONObject("history").getJSONArray("history");
        // Three entries in the order of the calls: add, edit, delete.
        assertEquals(3, history.length());
        // The add entry's first diff names the setting as a whole.
        assertEquals("Two-factor authentication configuration", history.getJSONObject(0).getJSONArray("diff").getJSONObject(0).getJSONObject("field").getString("name"));
        // The edit entry's first diff names the ISENABLED column.
        assertEquals("ISENABLED", history.getJSONObject(1).getJSONArray("diff").getJSONObject(0).getJSONObject("field").getString("name"));
        assertEquals("delete", history.getJSONObject(2).getString("operation"));
        // The delete entry carries an operation but no diff.
        assertFalse(history.getJSONObject(2).has("diff"));
    }

    // ---- service plans

    @Test
    void servicePlanBlockingUsageIsAlwaysBlockingAndRefusesDifferentialPricing() throws Exception {
        // A plan in mode "2" with 20 hours.
        JSONObject plan = Http.v3("GET", "serviceplans/" + hoursPlan("2", 20), null).getJSONObject("serviceplan");
        // It reports block_request true, and its mode by name.
        assertTrue(plan.getBoolean("block_request"));
        assertEquals("Block usage after allowance", plan.getJSONObject("billingmode").getString("name"));

        // Differential pricing asked for on a mode "2" plan must be refused on that field.
        JSONObject answer = Http.v3("POST", "serviceplans", in("serviceplan", new JSONObject().put("name", unique("Diff")).put("plan_type", "Charge Per Hour")
                .put("bill_cycle", "Monthly").put("billingmode", ref("2")).put("differential_pricing", true)));
        assertEquals("failed", status(answer));
        assertEquals("differential_pricing", firstMessage(answer).getString("field"));
    }

    /** A service plan's history names a bill rule given to it by the rule's columns (ServicePlanHandler.getNameFieldValueForEntity). */
    @Test
    void planHistoryNamesTheBillRuleGivenToIt() throws Exception {
        // Rule matching technician 1.
        String ruleId = add("billrules", "billrule", new JSONObject().put("name", unique("Night")).put("criteria", new JSONObject().put("technician", new JSONArray().put(1))));
        // The plan's own hourly cost is 40, while the rule mapping sets 100.
        String planId = add("serviceplans", "serviceplan", new JSONObject().put("name", unique("Ruled")).put("plan_type", "Charge Per Hour").put("bill_cycle", "Monthly")
                .put("billingmode", ref("1")).put("base_allowance", 10).put("fixed_hour_cost", 40)
                .put("associated_bill_rule", new JSONArray().put(new JSONObject().put("bill_rule", ref(ruleId)).put("fixed_hour_cost", 100))));
        JSONArray history = Http.v3("GET", "serviceplans/" + planId + "/history", null).getJSONObject("history").getJSONArray("history");
        JSONObject added = null;
        // JSONArray can be iterated directly. The loop keeps the last entry whose operation is
        // serviceplan_billrule_mapping_add, because each later match overwrites the earlier one.
        for (Object entry : history) {
            added = "serviceplan_billrule_mapping_add".equals(((JSONObject) entry).getString("operation")) ? (JSONObject) entry : added;
        }
        // The entry's description is itself JSON text, and its BILLRULEID must be the rule's id.
        assertEquals(ruleId, new JSONObject(added.getString("description")).get("BILLRULEID").toString(), history.toString());
    }

    @Test
    void planBillRuleRatesPriceTheWorklogsItMatches() throws Exception {
        String ruleId = add("billrules", "billrule", new JSONObject().put("name", unique("Administrator")).put("criteria", new JSONObject().put("technician", new JSONArray().put(1))));
        String planId = add("serviceplans", "serviceplan", new JSONObject().put("name", unique("Rated")).put("plan_type", "Charge Per Hour").put("bill_cycle", "Monthly")
                .put("billingmode", ref("1")).put("base_allowance", 10).put("fixed_hour_cost", 40)
                .put("associated_bill_rule", new JSONArray().put(new JSONObject().put("bill_rule", ref(ruleId)).put("fixed_hour_cost", 100))));
        // The plan's first rule mapping. Its own id, distinct from the rule id, is what worklogs
        // record.
        JSONObject mapping = Http.v3("GET", "serviceplans/" + planId, null).getJSONObject("serviceplan").getJSONArray("associated_bill_rule").getJSONObject(0);
        assertEquals(ruleId, mapping.getJSONObject("bill_rule").getString("id"));

        String accountId = account();
        String requestId = requestUnder(accountId, contract(accountId, planId));
        // Owner "1" is the technician the rule's criteria name, so the rule applies to this
        // worklog.
        JSONObject answer = Http.v3("POST", "requests/" + requestId + "/worklogs", in("request_worklog", worklog(90).put("owner", ref("1"))));
        assertEquals("success", status(answer), answer.toString());
        JSONObject worklog = answer.getJSONObject("request_worklog");
        // The worklog points at the mapping id, not at the bill rule's id.
        assertEquals(mapping.getString("id"), worklog.get("sp_billrule_id").toString());
        double cost = 0;
        // The four cost parts are summed, so the check holds however the 90 minutes divide among
        // operational, non-operational, weekend and holiday time.
        for (String part : new String[]{"operational_cost", "non_operational_cost", "weekend_cost", "holiday_cost"}) {
            cost += worklog.getDouble(part);
        }
        // 1.5 h × 100 = 150, where the plan's rate would give 1.5 × 40 = 60.
        assertEquals(150.0, cost, "1.5 hours at the rule's 100, not the plan's 40");
    }

    // ---- top-ups

    @Test
    void topUpAddsItsHoursToAContractOfItsPlan() throws Exception {
        // A top-up needs a plan that blocks usage after the allowance, so mode "2" is used here.
        String planId = hoursPlan("2", 20);
        JSONObject topUp = Http.v3("POST", "topups", in("topup", new JSONObject().put("name", unique("Five hours")).put("hour_units", 5).put("request_units", 0)
                .put("price", 100).put("associated_service_plans", new JSONArray().put(ref(planId)))));
        assertEquals(planId, topUp.getJSONObject("topup").getJSONArray("associated_service_plans").getJSONObject(0).getString("id"));
        String contractId = contract(account(), planId);

        // The top-up id is sent as a number under topupid.
        JSONObject answer = Http.v3("PUT", "accountcontracts/" + contractId + "/topup", new JSONObject().put("topupid", topUp.getJSONObject("topup").getLong("id")));
        assertEquals("The top-up has been added to the contract.", firstMessage(answer).getString("message"));
        // 20 plan hours plus 5 top-up hours = 25.0.
        assertEquals(25.0, getContract(contractId).getDouble("total_allowance"));
    }

    @Test
    void topUpListShowsHowManyServicePlansEachTopUpServes() throws Exception {
        String name = unique("Two plans");
        // One top-up serving two mode "2" plans.
        add("topups", "topup", new JSONObject().put("name", name).put("hour_units", 5).put("request_units", 0)
                .put("associated_service_plans", new JSONArray().put(ref(hoursPlan("2", 20))).put(ref(hoursPlan("2", 30)))));
        // A search on the top-up's generated name, so that the first hit is this top-up.
        JSONObject search = new JSONObject().put("list_info", new JSONObject().put("search_criteria", new JSONObject().put("field", "name").put("value", name)));
        assertEquals(2, Http.v3("GET", "topups", search).getJSONArray("topups").getJSONObject(0).getInt("associated_serviceplan_count"));
    }

    @Test
    void topUpIsRefusedForAPlanAllowingUsageBeyondItsAllowance() throws Exception {
        // A mode "1" plan allows usage beyond the allowance, so the top-up is refused with a
        // message saying why.
        JSONObject answer = Http.v3("POST", "topups", in("topup", new JSONObject().put("name", unique("Top-up")).put("hour_units", 5).put("request_units", 0)
                .put("associated_service_plans", new JSONArray().put(ref(hoursPlan("1", 10))))));
        assertEquals("failed", status(answer));
        assertEquals("Top-up plans need a service plan that blocks usage after the allowance.", firstMessage(answer).getString("message"));
    }

    // ---- bill rules and bill history

    @Test
    void billRuleIsCopiedUnderAFreeNameOnly() throws Exception {
        String name = unique("Rule");
        String id = add("billrules", "billrule", new JSONObject().put("name", name).put("criteria", new JSONObject().put("technician", new JSONArray().put(1))));
        String copyName = unique("Copy");
        // The same body is sent twice. The first copy takes the name and the second finds it
        // already used.
        JSONObject copy = new JSONObject().put("billrule", new JSONObject().put("name", copyName));
        assertEquals("success", status(Http.v3("PUT", "billrules/" + id + "/copy_billrule", copy)));
        assertEquals("failed", status(Http.v3("PUT", "billrules/" + id + "/copy_billrule", copy)));
        // The copy is listed under its new name.
        assertTrue(Http.v3("GET", "billrules", null).getJSONArray("billrules").toString().contains(copyName));
    }

    @Test
    void billIsPaidOnlyWithItsPaymentDate() throws Exception {
        String accountId = account();
        String planId = hoursPlan("1", 10);
        String contractId = contract(accountId, planId);
        long now = System.currentTimeMillis();
        // An unpaid bill of 75 tied to the account, the contract and the plan.
        String billId = add("bill_history", "bill_history", new JSONObject().put("bill_date", time(now)).put("bill_amount", 75).put("bill_paid", false)
                .put("account", ref(accountId)).put("accountcontract", ref(contractId)).put("serviceplan", ref(planId)));

        // Marking the bill paid without a paid date fails and names bill_paid_date.
        JSONObject refused = Http.v3("PUT", "bill_history/" + billId, in("bill_history", new JSONObject().put("bill_paid", true)));
        assertEquals("bill_paid_date", firstMessage(refused).getString("field"));
        // Sending the paid date together with the flag succeeds.
        JSONObject paid = Http.v3("PUT", "bill_history/" + billId, in("bill_history", new JSONObject().put("bill_paid", true).put("bill_paid_date", time(now))));
        assertEquals("success", status(paid), paid.toString());

        // The contract lists exactly this bill, now shown as paid.
        JSONArray ofContract = Http.v3("GET", "accountcontracts/" + contractId + "/bill_history", null).getJSONArray("bill_history");
        assertEquals(1, ofContract.length());
        assertTrue(ofContract.getJSONObject(0).getBoolean("bill_paid"));
        JSONObject meta = Http.v3("GET", "accountcontracts/" + contractId + "/bill_history/_metainfo", null);
        // The contract's bill-history meta info has exactly three fields.
        assertEquals(3, meta.getJSONObject("accountcontract_bill_history").getJSONObject("fields").length());
    }

    // ---- worklog billing modes

    @Test
    void billingModeMarkedDefaultIsProminentAndTheFixedModesStay() throws Exception {
        JSONArray modes = Http.v3("GET", "worklog_billing_modes", null).getJSONArray("worklog_billing_modes");
        // The fixed modes "Job Sheet" and "Contract" are always listed.
        assertTrue(modes.toString().contains("\"Job Sheet\"") && modes.toString().contains("\"Contract\""));
        String id = add("worklog_billing_modes", "worklog_billing_mode", new JSONObject().put("name", unique("Invoice")));
        // The reply to mark_as_default is not checked here. The fetch below shows its effect.
        Http.v3("PUT", "worklog_billing_modes/" + id + "/mark_as_default", null);
        JSONObject mode = Http.v3("GET", "worklog_billing_modes/" + id, null).getJSONObject("worklog_billing_mode");
        // A mode marked default also reports prominent.
        assertTrue(mode.getBoolean("is_default"));
        assertTrue(mode.getBoolean("prominent"));

        // Deleting mode 1 is refused with 403.
        assertEquals(403, Http.call("DELETE", "/api/v3/worklog_billing_modes/1", null).statusCode());
        // Deleting the mode that is now the default is also refused with 403.
        assertEquals(403, Http.call("DELETE", "/api/v3/worklog_billing_modes/" + id, null).statusCode());
    }

    @Test
    void fixedBillingModeCanBeMarkedDefaultAgainButNotEdited() throws Exception {
        String id = add("worklog_billing_modes", "worklog_billing_mode", new JSONObject().put("name", unique("Invoice")));
        // Makes the new mode default first, so that the next call has to take the default back
        // from it.
        Http.v3("PUT", "worklog_billing_modes/" + id + "/mark_as_default", null);
        JSONObject answer = Http.v3("PUT", "worklog_billing_modes/2/mark_as_default", null);
        assertEquals("success", status(answer), answer.toString());
        assertTrue(Http.v3("GET", "worklog_billing_modes/2", null).getJSONObject("worklog_billing_mode").getBoolean("is_default"));
        // Only one mode stays default: the new mode lost it to mode 2.
        assertFalse(Http.v3("GET", "worklog_billing_modes/" + id, null).getJSONObject("worklog_billing_mode").getBoolean("is_default"));
        String rename = Http.form("input_data", in("worklog_billing_mode", new JSONObject().put("name", unique("Renamed"))).toString());
        // Renaming mode 2 by its id answers 403.
        assertEquals(403, Http.call("PUT", "/api/v3/worklog_billing_modes/2", rename).statusCode());
        // The bulk form with an ids query is also sent. Its reply is not checked, and only the
        // name read afterwards matters.
        Http.call("PUT", "/api/v3/worklog_billing_modes?ids=2", rename);
        // The name is still "Contract" after both attempts.
        assertEquals("Contract", Http.v3("GET", "worklog_billing_modes/2", null).getJSONObject("worklog_billing_mode").getString("name"));
    }

    // ---- worklog cost items

    @Test
    void costItemsAreKeptUnderTheirWorklog() throws Exception {
        String accountId = account();
        String requestId = requestUnder(accountId, contract(accountId, hoursPlan("1", 10)));
        // A 30-minute worklog to hold the cost item.
        String worklogId = add("requests/" + requestId + "/worklogs", "request_worklog", worklog(30));
        String path = "requests/" + requestId + "/worklogs/" + worklogId + "/additional_cost_items";
        // The item is added through the worklog's additional_cost_items path, wrapped under
        // worklog_additional_cost_items.
        String itemId = add(path, "worklog_additional_cost_items", new JSONObject().put("name", "Cable").put("cost_amount", 12.5));
        // The list answers under a different key, additional_cost_items.
        JSONArray items = Http.v3("GET", path, null).getJSONArray("additional_cost_items");
        assertEquals(1, items.length());
        assertEquals(12.5, items.getJSONObject(0).getDouble("cost_amount"));
        // WorklogAddCostItemsHandler records the item in the request's history.
        String history = Http.v3("GET", "requests/" + requestId + "/history", null).toString();
        // The text is matched exactly, with a space after "WorklogId:" and none after
        // "WorklogAdditionalCostItemId:".
        assertTrue(history.contains("WorklogId: " + worklogId + " WorklogAdditionalCostItemId:" + itemId), history);
        assertEquals("success", status(Http.v3("DELETE", path + "/" + itemId, null)));
        // After the delete the worklog has no items left.
        assertEquals(0, Http.v3("GET", path, null).getJSONArray("additional_cost_items").length());
    }

    /** Cost items given with a worklog (the worklog form's additional_cost_items, MSPWorklogValidator) are kept under it. */
    @Test
    void costItemsGivenWithAWorklogAreKeptUnderIt() throws Exception {
        String accountId = account();
        // Unlike hoursPlan, this plan also sets allow_add_charges.
        String planId = add("serviceplans", "serviceplan", new JSONObject().put("name", unique("Hours")).put("plan_type", "Charge Per Hour")
                .put("bill_cycle", "Monthly").put("billingmode", ref("1")).put("base_allowance", 10).put("allow_add_charges", true));
        String requestId = requestUnder(accountId, contract(accountId, planId));
        // The cost item is sent inside the worklog body itself rather than added afterwards.
        String worklogId = add("requests/" + requestId + "/worklogs", "request_worklog", worklog(30)
                .put("additional_cost_items", new JSONArray().put(new JSONObject().put("name", "Cable").put("cost_amount", 12.5))));
        // It reads back through the worklog's own item path.
        JSONArray items = Http.v3("GET", "requests/" + requestId + "/worklogs/" + worklogId + "/additional_cost_items", null).getJSONArray("additional_cost_items");
        assertEquals("Cable", items.getJSONObject(0).getString("name"), items.toString());
    }

    // ---- reports and project templates

    @Test
    void reportForAllAccountsListsEveryAccountsRows() throws Exception {
        // One row for each of two new accounts.
        String acmeRow = add("asset_replenishments", "asset_replenishment", new JSONObject().put("account", ref(account())));
        String betaRow = add("asset_replenishments", "asset_replenishment", new JSONObject().put("account", ref(account())));
        // Both the string "0" and the string "null" as account_id must return every account's
        // rows. The row_count of 1000 is high enough that other tests' rows do not push these two
        // out of the answer.
        for (String all : new String[]{"0", "null"}) {
            JSONObject input = new JSONObject().put("account_id", all).put("list_info", new JSONObject().put("row_count", 1000));
            String rows = Http.v3("GET", "reports/asset_replenishments", input).toString();
            assertTrue(rows.contains("\"id\":\"" + acmeRow + "\"") && rows.contains("\"id\":\"" + betaRow + "\""), rows);
        }
    }

    @Test
    void projectTemplateTakesNoRequesterOfAnotherAccount() throws Exception {
        String acme = account();
        // The template is linked to acme only.
        String templateId = add("project_templates", "project_template", new JSONObject().put("name", unique("Rollout")).put("associated_accounts", new JSONArray().put(ref(acme))));
        // Ann belongs to acme and Bob to a new, different account.
        String ours = add("requesters", "requester", new JSONObject().put("name", unique("Ann")).put("account", ref(acme)));
        String theirs = add("requesters", "requester", new JSONObject().put("name", unique("Bob")).put("account", ref(account())));
        String path = "project_templates/" + templateId + "/members";
        // Bob cannot join the template, and the refusal names the user field.
        JSONObject refused = Http.v3("POST", path, in("project_template_member", new JSONObject().put("user", ref(theirs))));
        assertEquals("user", firstMessage(refused).getString("field"), refused.toString());
        // Ann is accepted, because add asserts success.
        add(path, "project_template_member", new JSONObject().put("user", ref(ours)));
    }

    /** A post-expiry notice falls its days after the contract's expiry (MSPAccountContractValidator). */
    @Test
    void postExpiryNoticeFallsAfterTheExpiry() throws Exception {
        long now = System.currentTimeMillis();
        // A contract whose post-expiry notice is set 3 days after expiry.
        JSONObject saved = Http.v3("POST", "accountcontracts", in("accountcontract", new JSONObject().put("name", unique("Contract")).put("account", ref(account()))
                .put("serviceplan", ref(hoursPlan("2", 10))).put("start_date", time(now - DAY)).put("expiry_date", time(now + 30 * DAY))
                .put("post_expiry_notify", new JSONObject().put("notify_days", 3)))).getJSONObject("accountcontract");
        // The expiry as the server saved it, read back in milliseconds.
        long expiry = saved.getJSONObject("expiry_date").getLong("value");
        // The notice date is the expiry plus 3 × 86,400,000 = 259,200,000 ms.
        assertEquals(expiry + 3 * DAY, saved.getJSONObject("post_expiry_notify").getLong("notify_date"), saved.toString());
    }

    /** Deleting an account deletes all its request maintenances, however many pages they fill (MSPPMTaskUtil). */
    @Test
    void deletingAnAccountDeletesAllItsMaintenances() throws Exception {
        String accountId = account();
        // The maintenances need a template linked to the same account.
        String templateId = add("request_templates", "request_template", new JSONObject().put("name", unique("Check")).put("associated_accounts", new JSONArray().put(ref(accountId))));
        // 101 maintenances is one more than the 100-row page used below, so the deletion has to
        // reach past a first page of 100.
        for (int i = 0; i < 101; i++) {
            add("request_maintenances", "request_maintenance", new JSONObject().put("subject", "Check " + i).put("template", ref(templateId)).put("account", ref(accountId)));
        }
        assertEquals("success", status(Http.v3("DELETE", "accounts/" + accountId, null)));
        // Up to 100 rows of the deleted account's maintenances. Any that were left would show
        // here, and the count must be 0.
        JSONObject ofAccount = new JSONObject().put("list_info", new JSONObject().put("row_count", 100)
                .put("search_criteria", new JSONObject().put("field", "account.id").put("condition", "is").put("value", accountId)));
        assertEquals(0, Http.v3("GET", "request_maintenances", ofAccount).getJSONArray("request_maintenances").length());
    }
}
