/*
 * Drives the service desk's V3 REST API end to end over HTTP and checks how every kind of record
 * is tied to an account. The Http helper makes the calls, and the private helpers here create
 * records and return their ids or objects. Those helpers assert success first, so a failed setup
 * stops the test with the server's whole answer as the message. The tests share the seeded MSP
 * account, its site and user 1, and pass names through unique so repeated runs do not collide.
 * Some calls go out with another user's key, a technician's or a requester's, to show that each
 * account sees only its own records. Most tests leave what they add in place; the first
 * business-rule test deletes its rules in a finally block.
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


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The V3 API: requests, tasks, sign-off, request templates, maintenance, request notifications, business rules,
 * problems, changes (CAB, approvals), projects and releases, with their templates and links.
 */
class V3RequestsChangesTest {

    /** The MSP's own organisation (seeded account 1) and its default site (2). */
    private static final String MSP_ACCOUNT = "1";
    private static final String MSP_SITE = "2";
    /**
     * Id of the user the tests pass as requester of MSP requests and as approver in a template's
     * approval level.
     */
    private static final String ADMIN = "1";

    /**
     * Creates a record by POSTing to the V3 path, asserts a "success" status and returns the
     * object under the entity key. Callers use that object when they need fields the server fills
     * in, such as default_site, site or created_time, and not just the id. A missing entity key
     * makes getJSONObject throw a JSONException.
     */
    private static JSONObject added(String path, String entity, JSONObject fields) throws Exception {
        JSONObject answer = Http.v3("POST", path, in(entity, fields));
        assertEquals("success", status(answer), answer.toString());
        return answer.getJSONObject(entity);
    }

    /**
     * Shortcut for tests that need only the new record's id. org.json's getString throws if the id
     * is not a JSON string, so this relies on the API returning string ids.
     */
    private static String add(String path, String entity, JSONObject fields) throws Exception {
        return added(path, entity, fields).getString("id");
    }

    /** A refused call: its first message names the field. */
    private static void assertRefused(JSONObject answer, String field) {
        // Any answer that is not "failed" fails here, and the whole answer is printed as the
        // message.
        assertEquals("failed", status(answer), answer.toString());
        // optString returns an empty string when the first message has no "field", so a refusal
        // without a field fails this equality instead of throwing. Some tests pass a role name as
        // the field, because those refusals name the role rather than a field key.
        assertEquals(field, firstMessage(answer).optString("field"), answer.toString());
    }

    /** A requester of the MSP's own organisation. */
    private static String requester() throws Exception {
        // Each call adds a new requester with a unique name, so tests never share one.
        return add("requesters", "requester", new JSONObject().put("name", unique("Joe")).put("account", ref(MSP_ACCOUNT)));
    }

    /** A requester of a new account (not the MSP organisation). */
    private static String requesterOfAnotherAccount() throws Exception {
        // Each call creates a new account first, so every requester this returns belongs to a
        // different account from the MSP and from all earlier calls.
        String account = add("accounts", "account", new JSONObject().put("name", unique("Globex")));
        return add("requesters", "requester", new JSONObject().put("name", unique("Bob")).put("account", ref(account)));
    }

    private static String request(String subject, String requesterId) throws Exception {
        // No site is sent, so the request's site is whatever the server picks for the MSP account.
        return add("requests", "request", new JSONObject().put("subject", subject).put("account", ref(MSP_ACCOUNT)).put("requester", ref(requesterId)));
    }

    private static String account(String name) throws Exception {
        // Returns only the id. Tests that also need the account's default_site call added(...)
        // directly.
        return add("accounts", "account", new JSONObject().put("name", unique(name)));
    }

    /** The default site of a new account (a site that is not the MSP organisation's). */
    private static String siteOfAnotherAccount() throws Exception {
        // Reads the site from the create answer, so no extra GET is needed.
        JSONObject account = added("accounts", "account", new JSONObject().put("name", unique("Initech")));
        return account.getJSONObject("default_site").getString("id");
    }

    /**
     * Collects each item's nested object under key (such as "change" or "user") and keeps its id,
     * in list order. Tests compare the result's toString with a one-element array, which checks
     * count, order and id together. One linked change with id 57 gives ["57"], and any second link
     * would make the strings differ.
     */
    private static JSONArray ids(JSONArray items, String key) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            out.put(items.getJSONObject(i).getJSONObject(key).getString("id"));
        }
        return out;
    }

    // ---- requests ----

    @Test
    void requestIsAddedInAnAccountEditedAndFetched() throws Exception {
        // The whole account object is kept, because its default_site is compared with the
        // request's site at the end.
        JSONObject acme = added("accounts", "account", new JSONObject().put("name", unique("Acme")));
        String acmeId = acme.getString("id");
        String bob = add("requesters", "requester", new JSONObject().put("name", unique("Bob")).put("account", ref(acmeId)));
        JSONObject request = added("requests", "request", new JSONObject().put("subject", "Printer down").put("account", ref(acmeId)).put("requester", ref(bob)));
        String id = request.getString("id");
        assertEquals(acmeId, request.getJSONObject("account").getString("id"));
        // MSPWorkOrderTransformer adds whether a contract applies to the request.
        assertFalse(request.getBoolean("is_request_contract_applicable"));

        // Only the subject is sent. The later fetch shows that the account survives a partial
        // edit.
        JSONObject edited = Http.v3("PUT", "requests/" + id, in("request", new JSONObject().put("subject", "Printer still down")));
        assertEquals("success", status(edited), edited.toString());

        // A GET carries no body, so null is passed.
        JSONObject fetched = Http.v3("GET", "requests/" + id, null).getJSONObject("request");
        assertEquals("Printer still down", fetched.getString("subject"));
        assertEquals(acmeId, fetched.getJSONObject("account").getString("id"));
        // The edit falls back to the account's default site for a request that had none.
        assertEquals(acme.getJSONObject("default_site").getString("id"), fetched.getJSONObject("site").getString("id"));
    }

    /** A service request keeps the service SLA it was given; given an account the SLA is not for, it loses it (MSPWorkOrderValidationUtil). */
    @Test
    void serviceRequestKeepsItsServiceSLAUntilItsAccountMayNotUseIt() throws Exception {
        // The association lists only the MSP account, and the request below is created without any
        // account at all.
        String sla = add("service_template_sla_associations", "service_template_sla_association", new JSONObject().put("template", "1").put("accounts", new JSONArray().put(ref(MSP_ACCOUNT))));
        // Created with is_service_request and the SLA but no account. The fetch that follows shows
        // the SLA is accepted and kept.
        String id = add("requests", "request", new JSONObject().put("subject", "New laptop").put("is_service_request", true).put("service_sla", ref(sla)));
        JSONObject fetched = Http.v3("GET", "requests/" + id, null).getJSONObject("request");
        assertTrue(fetched.getBoolean("is_service_request"), fetched.toString());
        assertEquals(sla, fetched.getJSONObject("service_sla").getString("id"));

        // The status of this edit is not asserted. Only its effect is checked: the request moves
        // to a new account that is not on the SLA's account list.
        Http.v3("PUT", "requests/" + id, in("request", new JSONObject().put("account", ref(account("Acme")))));
        // isNull is true both for a missing key and for a JSON null, so either way of dropping the
        // SLA passes.
        assertTrue(Http.v3("GET", "requests/" + id, null).getJSONObject("request").isNull("service_sla"));
    }

    @Test
    void requestTakesOnlyAServiceCategoryOfItsAccount() throws Exception {
        String acme = account("Acme");
        // The category is tied to Acme alone.
        String category = add("service_categories", "service_category", new JSONObject().put("name", unique("Hardware")).put("accounts", new JSONArray().put(ref(acme))));
        // It is accepted on a request of Acme.
        String id = add("requests", "request", new JSONObject().put("subject", "Dock").put("account", ref(acme)).put("service_category", ref(category)));
        assertEquals(category, Http.v3("GET", "requests/" + id, null).getJSONObject("request").getJSONObject("service_category").getString("id"));
        // The same category on a request that gives no account is refused, and the refusal names
        // service_category.
        assertRefused(Http.v3("POST", "requests", in("request", new JSONObject().put("subject", "Dock").put("service_category", ref(category)))), "service_category");
    }

    @Test
    void newRequestIsOpenAtTheAccountsDefaultSiteAndRefusesASiteOfAnotherAccount() throws Exception {
        JSONObject acme = added("accounts", "account", new JSONObject().put("name", unique("Acme")));
        String site = acme.getJSONObject("default_site").getString("id");
        // Only the account is given, with no site, status or requester, so every value checked
        // below is filled in by the server.
        JSONObject request = added("requests", "request", new JSONObject().put("subject", "Fresh").put("account", ref(acme.getString("id"))));
        // created_time comes as an object whose "value" is a number. Any positive value passes, so
        // only the fact that a time was set is checked.
        assertTrue(request.getJSONObject("created_time").getLong("value") > 0);
        assertEquals("1", request.getJSONObject("status").getString("id"));
        assertEquals(site, request.getJSONObject("site").getString("id"));
        // An HTML list view rather than the V3 API. persistentAccountId=0 is passed as it stands.
        String list = Http.call("GET", "/ListView.do?viewName=RequestAccountListView&persistentAccountId=0", null).body();
        // The match is on an exact row of four adjacent cells in this order: request id, subject,
        // site id, account name. A change in column order or cell markup fails the test even if
        // the data is right.
        assertTrue(list.contains("<td>" + request.getString("id") + "</td><td>Fresh</td><td>" + site + "</td><td>" + acme.getString("name") + "</td>"), list);
        // MSPWorkOrderValidationUtil.validateAndSetSGT
        JSONObject refused = Http.v3("POST", "requests", in("request", new JSONObject().put("subject", "x").put("account", ref(MSP_ACCOUNT)).put("site", ref(site))));
        assertRefused(refused, "site");
        // Beyond the field, the refusal's status code is pinned to 20001.
        assertEquals(20001, firstMessage(refused).getInt("status_code"));
    }

    @Test
    void requesterGivenByNameIsStoredAsTheUser() throws Exception {
        // The name is unique, so lookup by name can match only Ann.
        String name = unique("Ann");
        String ann = add("requesters", "requester", new JSONObject().put("name", name).put("account", ref(MSP_ACCOUNT)));
        // The requester is given as a name object with no id, and the answer's requester id must
        // be Ann's.
        JSONObject request = added("requests", "request", new JSONObject().put("subject", "By name").put("account", ref(MSP_ACCOUNT)).put("requester", new JSONObject().put("name", name)));
        assertEquals(ann, request.getJSONObject("requester").getString("id"));
    }

    /** A requester named by nobody's name is added, in the request's account and its site's "Unassigned" department, for a site added over V3 too (MSPWorkOrderValidationUtil.updatePropsForNewUserFromRequest). */
    @Test
    void requestForANewRequesterNameAddsThemInTheRequestsAccount() throws Exception {
        // The site is added over V3 for Acme rather than taken from Acme's default site.
        String acme = account("Acme");
        String site = added("sites", "site", new JSONObject().put("name", unique("Annex")).put("account", ref(acme))).getString("id");
        // A unique name guarantees no user exists yet, so the request has to create one.
        String name = unique("Newcomer");
        JSONObject request = added("requests", "request", new JSONObject().put("subject", "First").put("account", ref(acme)).put("site", ref(site)).put("requester", new JSONObject().put("name", name)));
        // The new user's id is read from the request, then the user and the user's department are
        // fetched in turn to check the account, the department name and the site.
        JSONObject user = Http.v3("GET", "users/" + request.getJSONObject("requester").getString("id"), null).getJSONObject("user");
        assertEquals(name, user.getString("name"));
        assertEquals(acme, user.getJSONObject("account").getString("id"));
        JSONObject department = Http.v3("GET", "departments/" + user.getJSONObject("department").getString("id"), null).getJSONObject("department");
        assertEquals("Unassigned", department.getString("name"));
        assertEquals(site, department.getJSONObject("site").getString("id"));
    }

    /** A V3 call as the user of the key. */
    private static JSONObject v3As(String key, String method, String path) throws Exception {
        // Sends the call with the given user's key instead of the default one, with no body. The
        // body is parsed whatever the status, so callers can read response_status on a refused
        // read.
        return new JSONObject(Http.call(method, "/api/v3/" + path, null, key).body());
    }

    /**
     * Returns the ids of the requests the key's user can list, in the order they are listed.
     */
    private static java.util.List<String> listedIds(String key) throws Exception {
        // input_data is URL-encoded JSON asking for one page of up to 1000 rows. The checks that
        // use this list assume the requests just added fall within that page.
        JSONArray requests = v3As(key, "GET", "requests?input_data=" + java.net.URLEncoder.encode("{\"list_info\":{\"row_count\":1000}}", "UTF-8")).getJSONArray("requests");
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (int i = 0; i < requests.length(); i++) {
            ids.add(requests.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    @Test
    void technicianOfOneAccountListsAndReadsOnlyThatAccountsRequests() throws Exception {
        // Kept as an object because the technician key is made from its default site.
        JSONObject acme = added("accounts", "account", new JSONObject().put("name", unique("Acme")));
        String ofAcme = add("requests", "request", new JSONObject().put("subject", "Acme's").put("account", ref(acme.getString("id"))));
        String ofOther = add("requests", "request", new JSONObject().put("subject", "Other's").put("account", ref(account("Other"))));
        // The key comes from V3AdminEntitiesTest.technicianKey, given Acme's default site.
        String key = V3AdminEntitiesTest.technicianKey(acme.getJSONObject("default_site").getString("id"));
        java.util.List<String> listed = listedIds(key);
        // One assertion covers both sides: Acme's request is listed and the other account's is
        // not.
        assertTrue(listed.contains(ofAcme) && !listed.contains(ofOther), listed.toString());
        assertEquals(ofAcme, v3As(key, "GET", "requests/" + ofAcme).getJSONObject("request").getString("id"));
        // A direct read of the other account's request returns 4002 in response_status rather than
        // the record.
        assertEquals(4002, v3As(key, "GET", "requests/" + ofOther).getJSONObject("response_status").getInt("status_code"));
    }

    /**
     * A technician of one account is offered the categories, subcategories and items of his accounts only, as a request's
     * allowed values and as the categories of the forms (csi_model), which for accounts given are those of these accounts.
     */
    @Test
    void categoriesSubcategoriesAndItemsOfferedAreThoseOfTheUsersOrTheGivenAccounts() throws Exception {
        JSONObject acme = added("accounts", "account", new JSONObject().put("name", unique("Acme")));
        String other = account("Other");
        java.util.List<String> ours = new java.util.ArrayList<>();
        java.util.List<String> theirs = new java.util.ArrayList<>();
        // Runs once for Acme and once for Other, filling ours or theirs. Each list starts empty,
        // so its entries 0, 1 and 2 are always the category, the subcategory and the item, in the
        // same order as fields below.
        for (String account : new String[]{acme.getString("id"), other}) {
            java.util.List<String> ids = account.equals(other) ? theirs : ours;
            ids.add(add("categories", "category", new JSONObject().put("name", unique("Hardware")).put("associated_accounts", new JSONArray().put(ref(account)))));
            // The path uses ids.get(0), the category just added for this account.
            ids.add(add("categories/" + ids.get(0) + "/subcategories", "subcategory", new JSONObject().put("name", unique("Printer"))));
            // The path uses both the category (index 0) and the subcategory (index 1) of this
            // account.
            ids.add(add("categories/" + ids.get(0) + "/subcategories/" + ids.get(1) + "/items", "item", new JSONObject().put("name", unique("Toner"))));
        }
        String key = V3AdminEntitiesTest.technicianKey(acme.getJSONObject("default_site").getString("id"));
        String[] fields = {"category", "subcategory", "item"};
        // For field i, the technician's allowed values must contain ours.get(i) and not
        // theirs.get(i). So i = 1 checks the subcategory of Acme against the subcategory of Other.
        for (int i = 0; i < fields.length; i++) {
            String query = "requests/allowed_values?input_data=" + java.net.URLEncoder.encode(new JSONObject().put("field", fields[i]).toString(), "UTF-8");
            String offered = v3As(key, "GET", query).getJSONArray(fields[i]).toString();
            // Ids are matched with their quotes, so an id such as "12" is not found inside "123".
            assertTrue(offered.contains("\"" + ours.get(i) + "\"") && !offered.contains("\"" + theirs.get(i) + "\""), offered);
        }
        // Turns csi_model.categories into a list of their "id" values. org.json's toList gives
        // each category as a Map. contains compares with equals, so these checks pass only if the
        // ids come back as strings, like the String ids they are compared with.
        java.util.function.Function<JSONObject, java.util.List<Object>> idsOf = answer -> answer.getJSONObject("csi_model").getJSONArray("categories").toList().stream()
                .map(category -> (Object) ((java.util.Map<?, ?>) category).get("id")).toList();
        // With the technician key and no body, the categories are those of the technician's own
        // account.
        java.util.List<Object> categories = idsOf.apply(v3As(key, "GET", "csi_model"));
        assertTrue(categories.contains(ours.get(0)) && !categories.contains(theirs.get(0)), categories.toString());
        // Here the default caller names the accounts in the body, with the id as a Long, and gets
        // Other's categories instead of Acme's.
        categories = idsOf.apply(Http.v3("GET", "csi_model", new JSONObject().put("csi_model", new JSONObject().put("associated_accounts", new JSONArray().put(Long.valueOf(other))))));
        assertTrue(categories.contains(theirs.get(0)) && !categories.contains(ours.get(0)), categories.toString());
    }

    /** An account manager of the MSP's own organisation sees its requests (MSPWorkOrderHandler.getUsersAllowedSiteIDS), not another account's. */
    @Test
    void requesterOfTheMSPDoesNotSeeAnotherAccountsRequest() throws Exception {
        String login = unique("mia");
        // A login name and password let this requester sign in below.
        String mia = add("requesters", "requester", new JSONObject().put("name", "Mia").put("login_name", login).put("password", "pw").put("account", ref(MSP_ACCOUNT)));
        // Makes Mia an account manager through the web form, not the V3 API. The form's result is
        // not checked.
        Http.call("POST", "/RequesterDef.do", Http.form("id", mia, "updateButton", "Save", "isAccountManager", "true"));
        // A request of the MSP account, filed by user 1, not by Mia.
        String ofMsp = request("MSP's", ADMIN);
        String ofOther = add("requests", "request", new JSONObject().put("subject", "Other's").put("account", ref(account("Other"))));
        // Signs in as Mia and reads the API key from details.technicianKey.
        String key = Http.signIn(login, "pw").getJSONObject("details").getString("technicianKey");
        java.util.List<String> listed = listedIds(key);
        assertTrue(listed.contains(ofMsp) && !listed.contains(ofOther), listed.toString());
        // As with the technician, a direct read of the other account's request answers 4002.
        assertEquals(4002, v3As(key, "GET", "requests/" + ofOther).getJSONObject("response_status").getInt("status_code"));
    }

    @Test
    void requestRefusesAnAccountSetToNullAndAContractOperationWithoutContract() throws Exception {
        // The account is sent as an explicit JSON null rather than left out. Leaving the account
        // out is accepted, as the service-request test shows.
        assertRefused(Http.v3("POST", "requests", in("request", new JSONObject().put("subject", "x").put("account", JSONObject.NULL))), "account");

        String id = request("No contract", ADMIN);
        // The billability body is sent bare rather than wrapped, and the refusal names
        // "requestid".
        assertRefused(Http.v3("PUT", "requests/" + id + "/markbillability", new JSONObject().put("billable", true)), "requestid");
    }

    @Test
    void associateContractOperationPutsTheRequestUnderTheContract() throws Exception {
        // One timestamp, so the start and expiry dates are fixed relative to each other.
        long now = System.currentTimeMillis();
        // An hourly plan with a monthly cycle and 10 as base allowance. billingmode is referenced
        // by id "1".
        String plan = add("serviceplans", "serviceplan", new JSONObject().put("name", unique("Hours")).put("plan_type", "Charge Per Hour")
                .put("bill_cycle", "Monthly").put("billingmode", ref("1")).put("base_allowance", 10));
        // The contract runs from one day before now (86,400,000 ms) to thirty days after. 30 *
        // 86400000L is 2,592,000,000, which is above int's maximum of 2,147,483,647, so the L
        // suffix keeps the product in long arithmetic. The dates are sent as millisecond strings
        // under "value".
        String contract = add("accountcontracts", "accountcontract", new JSONObject().put("name", unique("Contract")).put("account", ref(MSP_ACCOUNT))
                .put("serviceplan", ref(plan)).put("start_date", new JSONObject().put("value", String.valueOf(now - 86400000L)))
                .put("expiry_date", new JSONObject().put("value", String.valueOf(now + 30 * 86400000L))));
        String id = request("Needs a contract", ADMIN);
        // The contract is put in the body as it stands, not wrapped.
        JSONObject answer = Http.v3("PUT", "requests/" + id + "/associate_contract", new JSONObject().put("accountcontract", ref(contract)));
        assertEquals("success", status(answer), answer.toString());
        JSONObject fetched = Http.v3("GET", "requests/" + id, null).getJSONObject("request");
        assertEquals(contract, fetched.getJSONObject("accountcontract").getString("id"));
        // Before the contract was attached this flag was false, as the first request test checks.
        assertTrue(fetched.getBoolean("is_request_contract_applicable"));
        // A request under a contract is billable until marked otherwise; markbillability changes what the request shows.
        assertTrue(fetched.getBoolean("is_billable"));
        // Only the status is checked; the next line reads the effect.
        assertEquals("success", status(Http.v3("PUT", "requests/" + id + "/markbillability", new JSONObject().put("billable", false))));
        assertFalse(Http.v3("GET", "requests/" + id, null).getJSONObject("request").getBoolean("is_billable"));
    }

    // ---- tasks ----

    @Test
    void requestTaskIsListedUnderItsRequestAndGeneralTaskKeepsItsAccount() throws Exception {
        // A new request, so the task list below can hold only the task added here.
        String requestId = request("Toner", ADMIN);
        JSONObject task = added("requests/" + requestId + "/tasks", "request_task", new JSONObject().put("title", "Check toner"));
        String taskId = task.getString("id");
        // MSPTaskValidator gives a request's task the request's account.
        assertEquals(MSP_ACCOUNT, task.getJSONObject("account").getString("id"));
        JSONArray tasks = Http.v3("GET", "requests/" + requestId + "/tasks", null).getJSONArray("tasks");
        // Exactly one task, so the task is listed once and nothing else sits under this request.
        assertEquals(1, tasks.length());
        assertEquals(taskId, tasks.getJSONObject(0).getString("id"));

        // A task added outside any request, with its account given explicitly.
        JSONObject general = added("tasks", "task", new JSONObject().put("title", unique("Inventory")).put("account", ref(MSP_ACCOUNT)));
        assertEquals("general", general.getString("associated_entity"));
        assertEquals(MSP_ACCOUNT, general.getJSONObject("account").getString("id"));
        // MSPGeneralTaskHandler tells whether the account of a general task is mandatory.
        JSONObject account = Http.v3("GET", "tasks/_metainfo", null).getJSONObject("task").getJSONObject("fields").getJSONObject("account");
        // Only the presence of "mandatory" is checked, not its value.
        assertTrue(account.has("mandatory"));
    }

    // ---- sign-off ----

    @Test
    void signoffByTheRequestersAccountClosesTheRequest() throws Exception {
        String joe = requester();
        String requestId = request("Sign me off", joe);
        // requesterid is sent as a number (Long) inside the request_signoff object.
        JSONObject answer = Http.v3("POST", "requests/" + requestId + "/signoff", in("request_signoff", new JSONObject().put("requesterid", Long.valueOf(joe))));
        assertEquals("success", status(answer), answer.toString());
        JSONObject signedOff = Http.v3("GET", "requests/" + requestId, null).getJSONObject("request");
        // After the sign-off the status id reads "4"; the new request started at "1".
        assertEquals("4", signedOff.getJSONObject("status").getString("id"));
        // The request shows its sign-off in its closure info (MSPWorkOrderTransformer).
        assertEquals(answer.getJSONObject("request_signoff").getString("id"), signedOff.getJSONObject("closure_info").getJSONObject("signoff").getString("id"));
        // MSPWorkOrderHandler records the sign-off in the request's history.
        String history = Http.v3("GET", "requests/" + requestId + "/history", null).getJSONObject("history").getJSONArray("history").toString();
        // The serialized history is searched for both operation entries. A format change such as
        // spacing after the colon would fail this even if the entries are there.
        assertTrue(history.contains("\"operation\":\"SIGNOFF\"") && history.contains("\"operation\":\"request_signoff_add\""), history);

        // A requester of another account may not sign off a request of the MSP organisation.
        String other = request("Not yours", joe);
        // The signer is a requester of a newly created account, not of the request's.
        assertRefused(Http.v3("POST", "requests/" + other + "/signoff", in("request_signoff", new JSONObject().put("requesterid", Long.valueOf(requesterOfAnotherAccount())))), "requesterid");
    }

    // ---- request templates ----

    @Test
    void requestTemplateShowsItsAccountsAndTheSitesItsFormAllows() throws Exception {
        // Tied to the MSP account only.
        String id = add("request_templates", "request_template", new JSONObject().put("name", unique("Printer issue")).put("associated_accounts", new JSONArray().put(ref(MSP_ACCOUNT))));
        JSONObject template = Http.v3("GET", "request_templates/" + id, null).getJSONObject("request_template");
        // Naming accounts leaves select_allaccounts false.
        assertFalse(template.getBoolean("select_allaccounts"));
        assertEquals(MSP_ACCOUNT, template.getJSONArray("associated_accounts").getJSONObject(0).getString("id"));

        JSONArray sites = Http.v3("GET", "request_templates/" + id + "/_metainfo", null).getJSONObject("request_template").getJSONObject("allowed_values").getJSONArray("site");
        // String.valueOf accepts the id whether the answer gives it as a number or a string.
        assertEquals(MSP_SITE, String.valueOf(sites.getJSONObject(0).get("id")));
    }

    @Test
    void templatesWithoutAnAccountAreNotOfferedToMaintenancesAndProjects() throws Exception {
        // One template tied to the MSP account and one with no account at all.
        String mapped = add("request_templates", "request_template", new JSONObject().put("name", unique("Mapped")).put("associated_accounts", new JSONArray().put(ref(MSP_ACCOUNT))));
        String orphan = add("request_templates", "request_template", new JSONObject().put("name", unique("Orphan")));
        // allowed_values is read with the field name sent as a body on a GET.
        String offered = Http.v3("GET", "request_maintenances/allowed_values", new JSONObject().put("field", "template")).getJSONArray("template").toString();
        assertTrue(offered.contains("\"" + mapped + "\""), offered);
        assertFalse(offered.contains("\"" + orphan + "\""), offered);

        // The same pair for project templates, checked against the projects allowed_values.
        String mappedProject = add("project_templates", "project_template", new JSONObject().put("name", unique("Mapped")).put("associated_accounts", new JSONArray().put(ref(MSP_ACCOUNT))));
        String orphanProject = add("project_templates", "project_template", new JSONObject().put("name", unique("Orphan")));
        String offeredProject = Http.v3("GET", "projects/allowed_values", new JSONObject().put("field", "template")).getJSONArray("template").toString();
        assertTrue(offeredProject.contains("\"" + mappedProject + "\""), offeredProject);
        assertFalse(offeredProject.contains("\"" + orphanProject + "\""), offeredProject);
    }

    @Test
    void technicianIsListedTheTemplatesOfHisAccountOnly() throws Exception {
        // Kept as an object because the technician key is made from its default site.
        JSONObject acme = added("accounts", "account", new JSONObject().put("name", unique("Acme")));
        String ofAcme = add("request_templates", "request_template", new JSONObject().put("name", unique("Acme printer")).put("associated_accounts", new JSONArray().put(ref(acme.getString("id")))));
        String ofBeta = add("request_templates", "request_template", new JSONObject().put("name", unique("Beta printer")).put("associated_accounts", new JSONArray().put(ref(account("Beta")))));
        String technician = V3AdminEntitiesTest.technicianKey(acme.getJSONObject("default_site").getString("id"));
        // input_data is form-encoded so it can go in the query string; row_count 1000 keeps both
        // new templates in one page.
        String listInfo = Http.form("input_data", new JSONObject().put("list_info", new JSONObject().put("row_count", 1000)).toString());
        // Called with the technician's key.
        String listed = new JSONObject(Http.call("GET", "/api/v3/request_templates?" + listInfo, null, technician).body()).getJSONArray("request_templates").toString();
        assertTrue(listed.contains("\"" + ofAcme + "\""), listed);
        assertFalse(listed.contains("\"" + ofBeta + "\""), listed);
        // The v1 API lists the same templates through the template query alone.
        String listedV1 = new JSONObject(Http.call("GET", "/sdpapi/requesttemplate?format=json", null, technician).body()).getJSONArray("request_templates").toString();
        assertTrue(listedV1.contains("\"" + ofAcme + "\""), listedV1);
        assertFalse(listedV1.contains("\"" + ofBeta + "\""), listedV1);
        // Without a key the call runs as the default user, who is listed both templates.
        String all = new JSONObject(Http.call("GET", "/api/v3/request_templates?" + listInfo, null).body()).getJSONArray("request_templates").toString();
        assertTrue(all.contains("\"" + ofBeta + "\"") && all.contains("\"" + ofAcme + "\""), all);
    }

    /** A requester is listed only the templates shown to requesters (MSPRequestTemplateQueryUtil.getUserCriteriaForTemplates) and reads one without its accounts (MSPRequestTemplateAPIHandler.removeFieldsForRequester). */
    @Test
    void requesterIsListedTheTemplatesShownToRequestersWithoutTheirAccounts() throws Exception {
        // Both templates are tied to the MSP account, and only show_to_requester differs.
        String shown = add("request_templates", "request_template", new JSONObject().put("name", unique("Shown")).put("show_to_requester", true).put("associated_accounts", new JSONArray().put(ref(MSP_ACCOUNT))));
        String hidden = add("request_templates", "request_template", new JSONObject().put("name", unique("Hidden")).put("show_to_requester", false).put("associated_accounts", new JSONArray().put(ref(MSP_ACCOUNT))));
        String login = unique("rex");
        // Rex is a plain requester: unlike Mia, he is not made an account manager.
        add("requesters", "requester", new JSONObject().put("name", "Rex").put("login_name", login).put("password", "pw").put("account", ref(MSP_ACCOUNT)));
        String key = Http.signIn(login, "pw").getJSONObject("details").getString("technicianKey");
        String listInfo = Http.form("input_data", new JSONObject().put("list_info", new JSONObject().put("row_count", 1000)).toString());
        String listed = new JSONObject(Http.call("GET", "/api/v3/request_templates?" + listInfo, null, key).body()).getJSONArray("request_templates").toString();
        assertTrue(listed.contains("\"" + shown + "\"") && !listed.contains("\"" + hidden + "\""), listed);
        // One template read as Rex.
        JSONObject template = new JSONObject(Http.call("GET", "/api/v3/request_templates/" + shown, null, key).body()).getJSONObject("request_template");
        assertFalse(template.has("associated_accounts") || template.has("available_accounts"), template.toString());
        // The same template read by the default user does carry available_accounts, so its absence
        // above depends on the caller.
        assertTrue(Http.v3("GET", "request_templates/" + shown, null).getJSONObject("request_template").has("available_accounts"));
    }

    @Test
    void templateApprovalConfigurationOfAnAccountIsSavedReadAndDeletedAndTheTemplateCopied() throws Exception {
        String acme = account("Acme");
        // serviceid 5 is passed as it stands. The template is tied to Acme.
        String templateId = add("request_templates", "request_template", new JSONObject().put("name", unique("Laptop")).put("serviceid", 5)
                .put("show_to_requester", true).put("associated_accounts", new JSONArray().put(ref(acme))));
        String path = "request_templates/" + templateId + "/approval_configurations";
        // One level of one user approver (user 1) with an empty org_roles list.
        JSONObject level = new JSONObject().put("level", 1).put("display_name", "Manager")
                .put("approvers", new JSONObject().put("users", new JSONArray().put(ref(ADMIN))).put("org_roles", new JSONArray()));
        // The workflow is saved for Acme by approval_accountid, with the flag that every approver
        // must approve.
        assertEquals("success", status(Http.v3("PUT", path, new JSONObject().put("approval_accountid", acme)
                .put("approval_configurations", new JSONObject().put("all_should_approve", true)).put("approval_levels", new JSONArray().put(level)))));
        // Read back with the same account id in the body.
        JSONObject read = Http.v3("GET", path, new JSONObject().put("approval_accountid", acme)).getJSONObject("request_template");
        assertEquals("Manager", read.getJSONArray("approval_levels").getJSONObject(0).getString("display_name"));
        assertTrue(read.getJSONObject("approval_configurations").getBoolean("all_should_approve"));
        // Acme must now be the first of the configured accounts.
        JSONObject accounts = Http.v3("GET", "request_templates/" + templateId + "/approval_configured_accounts", null).getJSONObject("request_template");
        assertEquals(acme, accounts.getJSONArray("configured_accounts").getJSONObject(0).getString("id"));

        // The copy keeps the accounts, and its requesters are the account's user group.
        JSONObject copy = added("request_templates/" + templateId + "/copy", "request_template", new JSONObject());
        assertEquals(acme, copy.getJSONArray("associated_accounts").getJSONObject(0).getString("id"));
        assertEquals(acme, copy.getJSONArray("user_groups").getJSONObject(0).getJSONObject("account").getString("id"));

        // Account ids given as a plain string are refused.
        assertEquals("failed", status(Http.v3("DELETE", path, new JSONObject().put("account_ids", acme))));
        // The same account given as an array of references is accepted.
        assertEquals("success", status(Http.v3("DELETE", path, new JSONObject().put("account_ids", new JSONArray().put(ref(acme))))));
        // After the delete, the account's approval levels read as an empty array.
        assertTrue(Http.v3("GET", path, new JSONObject().put("approval_accountid", acme)).getJSONObject("request_template").getJSONArray("approval_levels").isEmpty());
        // Only the account's workflow goes: the template keeps the account.
        assertEquals(acme, Http.v3("GET", "request_templates/" + templateId, null).getJSONObject("request_template").getJSONArray("associated_accounts").getJSONObject(0).getString("id"));
    }

    // ---- request maintenance ----

    @Test
    void maintenanceRunMakesARequestInItsAccountAndRefusesAnotherAccountsTemplate() throws Exception {
        // A template tied to the MSP account only.
        String templateId = add("request_templates", "request_template", new JSONObject().put("name", unique("Monthly")).put("associated_accounts", new JSONArray().put(ref(MSP_ACCOUNT))));
        String id = add("request_maintenances", "request_maintenance", new JSONObject().put("subject", "Monthly check").put("template", ref(templateId)).put("account", ref(MSP_ACCOUNT)));
        // Runs the maintenance at once with an empty body. The answer carries the request it made.
        JSONObject made = Http.v3("POST", "request_maintenances/" + id + "/run", new JSONObject());
        assertEquals("success", status(made), made.toString());
        assertEquals(MSP_ACCOUNT, made.getJSONObject("request").getJSONObject("account").getString("id"));
        assertEquals(templateId, made.getJSONObject("request").getJSONObject("template").getString("id"));
        // The request's subject is the maintenance's subject.
        assertEquals("Monthly check", made.getJSONObject("request").getString("subject"));

        // A maintenance is checked as the request it makes: the template must be one of its account's.
        assertRefused(Http.v3("POST", "request_maintenances", in("request_maintenance", new JSONObject().put("subject", "Elsewhere")
                .put("template", ref(templateId)).put("account", ref(account("Acme"))))), "template");
    }

    @Test
    void failedMaintenanceRunIsExplainedAndSuspendsTheMaintenance() throws Exception {
        String templateId = add("request_templates", "request_template", new JSONObject().put("name", unique("Weekly")).put("associated_accounts", new JSONArray().put(ref(MSP_ACCOUNT))));
        String id = add("request_maintenances", "request_maintenance", new JSONObject().put("subject", "Weekly check").put("template", ref(templateId)).put("account", ref(MSP_ACCOUNT)));
        // The template moves to another account after the maintenance was scheduled.
        assertEquals("success", status(Http.v3("PUT", "request_templates/" + templateId, in("request_template", new JSONObject().put("associated_accounts", new JSONArray().put(ref(account("Acme"))))))));
        JSONObject run = Http.v3("POST", "request_maintenances/" + id + "/run", new JSONObject());
        assertEquals("failed", status(run));
        // The failure text is found by searching the whole answer, so its place in the JSON does
        // not matter.
        assertTrue(run.toString().contains("The template is not associated with the account of the request."), run.toString());
        // After the failed run the maintenance reads as suspended.
        assertTrue(Http.v3("GET", "request_maintenances/" + id, null).getJSONObject("request_maintenance").getBoolean("suspended"));
    }

    // ---- request notifications ----

    @Test
    void notificationOfARequestReplacesTheAccountVariables() throws Exception {
        String requestId = request("Mail me", ADMIN);
        // The subject holds ${subject} and ${account.name}, which the server replaces before
        // answering.
        JSONObject notification = added("requests/" + requestId + "/notifications", "request_notification",
                new JSONObject().put("type", "reply").put("subject", "About ${subject} for ${account.name}").put("description", "Hello"));
        // The request's subject is "Mail me", and "MSP Organization" is the name the seeded MSP
        // account carries here.
        assertEquals("About Mail me for MSP Organization", notification.getString("subject"));

        // The variables sit two levels deep, under dollar_variables twice.
        JSONObject variables = Http.v3("GET", "requests/" + requestId + "/notifications/dollar_variables", null).getJSONObject("dollar_variables").getJSONObject("dollar_variables");
        assertTrue(variables.has("${account.name}"), variables.toString());
        // AccountAPIUtil.includeAccountFieldsInMap: every account field, labelled from its message key
        assertEquals("Account Sender name", variables.getString("${account.sendername}"), variables.toString());
        // A nested variable through the account's point of contact is offered too.
        assertTrue(variables.has("${account.pointofcontact.name}"), variables.toString());
    }

    // ---- business rules ----

    @Test
    void businessRuleOfTheRequestsAccountUpdatesANewRequestAndMayNotChangeTheAccountOnEdit() throws Exception {
        // A unique marker, so the subject read later can only have come from this rule.
        String marker = unique("[rule]");
        JSONObject action = new JSONObject().put("name", "tag").put("action_type", "field_update")
                .put("field_update_actions", new JSONArray().put(new JSONObject().put("name", "subject").put("value", marker)));
        // A deep copy made through toString and parsing, so changing the copy's nested value below
        // leaves the original action untouched.
        JSONObject otherAction = new JSONObject(action.toString());
        otherAction.getJSONArray("field_update_actions").getJSONObject(0).put("value", "not for this account");
        String otherAccount = add("accounts", "account", new JSONObject().put("name", unique("Hooli")));
        // A rule of another account is not run on a request of the MSP organisation's site; a rule for all accounts is.
        String otherRuleId = add("request_business_rules", "request_business_rule", new JSONObject().put("name", unique("Other")).put("events", new JSONArray().put("created"))
                .put("associated_accounts", new JSONArray().put(ref(otherAccount))).put("actions", new JSONArray().put(otherAction)));
        // A rule for all accounts with two actions: the subject update and a mail notification.
        String ruleId = add("request_business_rules", "request_business_rule", new JSONObject().put("name", unique("Tag")).put("events", new JSONArray().put("created"))
                .put("all_accounts", true).put("actions", new JSONArray().put(action)
                        .put(new JSONObject().put("name", "mail").put("action_type", "notification").put("to_address", "desk@127.0.0.1").put("subject", "New: ${subject}"))));
        try {
            // The request is in the MSP account at its site, so only the all-accounts rule
            // applies.
            String requestId = add("requests", "request", new JSONObject().put("subject", "Tag me").put("account", ref(MSP_ACCOUNT)).put("site", ref(MSP_SITE)).put("requester", ref(ADMIN)));
            // The subject ends as the marker and not as the other rule's text, which shows the
            // Hooli rule did not win.
            assertEquals(marker, Http.v3("GET", "requests/" + requestId, null).getJSONObject("request").getString("subject"));
        } finally {
            // The rules run on every new request: they go once this test has seen them work.
            assertEquals("success", status(Http.v3("DELETE", "request_business_rules/" + ruleId, null)));
            assertEquals("success", status(Http.v3("DELETE", "request_business_rules/" + otherRuleId, null)));
        }

        // An action that sets the account field.
        JSONObject accountAction = new JSONObject().put("name", "acc").put("action_type", "field_update")
                .put("field_update_actions", new JSONArray().put(new JSONObject().put("name", "account").put("value", ref(MSP_ACCOUNT))));
        // A rule that changes the account on the "edited" event is refused, and the refusal names
        // events.
        assertRefused(Http.v3("POST", "request_business_rules", in("request_business_rule", new JSONObject().put("name", unique("Acc"))
                .put("events", new JSONArray().put("edited")).put("actions", new JSONArray().put(accountAction)))), "events");

        // Only the key's presence is checked.
        assertTrue(Http.v3("GET", "request_business_rules/_metainfo", null).getJSONObject("request_business_rule").has("attachment_dollar_variables"));
    }

    /** A rule's notification to the account managers' role (seeded role 1001) goes to the requesters of the request's account made account managers on the requester page. */
    /** The rules screens are offered the contract, account and requester fields of a request they may use (MSPWorkOrderHandler.includeChildFields). */
    @Test
    void rulesScreenIsOfferedTheContractFieldsOfARequestItMayUse() throws Exception {
        // _metainfo is asked for the fields of the custom trigger criteria screen.
        JSONObject criteria = Http.v3("GET", "requests/_metainfo", new JSONObject().put("for", "request_custom_trigger.criteria")).getJSONObject("request").getJSONObject("fields");
        // Set equality needs exactly these keys: one extra or missing field fails the test.
        assertEquals(java.util.Set.of("name", "contract_number", "serviceplan", "is_active_contract", "block_further_usage"), criteria.getJSONObject("accountcontract").getJSONObject("fields").keySet());
        assertEquals(java.util.Set.of("country"), criteria.getJSONObject("account").getJSONObject("fields").keySet());
        assertEquals(java.util.Set.of("is_point_of_contact"), criteria.getJSONObject("requester").getJSONObject("fields").keySet());
        // The field-update screen is offered a narrower set, only the contract's name.
        JSONObject fieldUpdate = Http.v3("GET", "requests/_metainfo", new JSONObject().put("for", "incident_request_business_rule.field_update")).getJSONObject("request").getJSONObject("fields");
        assertEquals(java.util.Set.of("name"), fieldUpdate.getJSONObject("accountcontract").getJSONObject("fields").keySet());
    }

    @Test
    void businessRulesNotificationReachesTheAccountManagersOfTheRequestsAccount() throws Exception {
        JSONObject acme = added("accounts", "account", new JSONObject().put("name", unique("Acme")));
        // Two requesters of Acme with sign-in details. Only the first is made an account manager.
        String[] users = new String[2];
        for (int i = 0; i < 2; i++) {
            users[i] = add("requesters", "requester", new JSONObject().put("first_name", "Mo").put("login_name", unique("mo")).put("password", "pw").put("account", ref(acme.getString("id"))));
        }
        Http.call("POST", "/RequesterDef.do", Http.form("id", users[0], "updateButton", "Save", "isAccountManager", "true"));
        String subject = unique("For managers");
        // The rule is tied to Acme, mails org role 1001 and uses a unique subject so its message
        // can be told apart.
        add("request_business_rules", "request_business_rule", new JSONObject().put("name", unique("Managers")).put("events", new JSONArray().put("created"))
                .put("associated_accounts", new JSONArray().put(ref(acme.getString("id")))).put("actions", new JSONArray().put(new JSONObject().put("name", "mail")
                        .put("action_type", "notification").put("to_org_roles", new JSONArray().put(1001)).put("subject", subject))));
        // A copy-on-write list accepts appends from any thread that logs while the request is
        // processed.
        java.util.List<String> logged = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The logger is looked up by the dispatcher's class name. A handler on it sees records
        // only if the server runs in this JVM.
        java.util.logging.Logger log = java.util.logging.Logger.getLogger("com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher");
        java.util.logging.Handler handler = new java.util.logging.Handler() {
            // getMessage gives the record's raw message, so the check matches the text as it was
            // logged.
            public void publish(java.util.logging.LogRecord r) { logged.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        log.addHandler(handler);
        try {
            // The request is filed by the second requester at Acme's default site, so the Acme
            // rule runs on it.
            add("requests", "request", new JSONObject().put("subject", "Managed").put("account", ref(acme.getString("id")))
                    .put("site", ref(acme.getJSONObject("default_site").getString("id"))).put("requester", ref(users[1])));
        } finally {
            // Removed in finally, so the handler stops collecting even if the add fails.
            log.removeHandler(handler);
        }
        // A logged line must end with " to ", the manager's id, ": " and the subject.
        assertTrue(logged.stream().anyMatch(m -> m.endsWith(" to " + users[0] + ": " + subject)), logged.toString());
    }

    @Test
    void jobSheetOfABusinessRulesNotificationIsAttachedToTheRequestAsAPDF() throws Exception {
        // A fresh account, so only this rule applies to its request.
        JSONObject zeta = added("accounts", "account", new JSONObject().put("name", unique("Zeta")));
        // The notification lists ${Jobsheet} as its attachment.
        add("request_business_rules", "request_business_rule", new JSONObject().put("name", unique("Sheet")).put("events", new JSONArray().put("created"))
                .put("associated_accounts", new JSONArray().put(ref(zeta.getString("id")))).put("actions", new JSONArray().put(new JSONObject().put("name", "mail")
                        .put("action_type", "notification").put("to_address", "desk@127.0.0.1").put("subject", "Job sheet").put("attachments", new JSONArray().put("${Jobsheet}")))));
        String requestId = add("requests", "request", new JSONObject().put("subject", "Sheet me").put("account", ref(zeta.getString("id")))
                .put("site", ref(zeta.getJSONObject("default_site").getString("id"))).put("requester", ref(ADMIN)));
        // The first attachment of the request is taken as the job sheet.
        JSONObject pdf = Http.v3("GET", "requests/" + requestId + "/attachments", null).getJSONArray("attachments").getJSONObject(0);
        // The attachment must be named as a PDF and be larger than zero bytes.
        assertTrue(pdf.getString("name").endsWith(".pdf") && pdf.getLong("size") > 0, pdf.toString());
    }

    @Test
    void requestOffersTheMenusOfItsAccountAndMenusMayNotBeAllowedToAccountManagers() throws Exception {
        // Three menus: one with no account, one for the MSP and one for a new account.
        String forAll = add("request_menus", "request_menu", new JSONObject().put("name", unique("Reboot")));
        String ofMsp = add("request_menus", "request_menu", new JSONObject().put("name", unique("Backup")).put("account", ref(MSP_ACCOUNT)));
        String ofAcme = add("request_menus", "request_menu", new JSONObject().put("name", unique("Wipe")).put("account", ref(account("Acme"))));
        // The menus are read for a new MSP request.
        JSONObject details = Http.v3("GET", "requests/" + request("Menus", ADMIN) + "/menus", null).getJSONObject("menu_details");
        java.util.Set<String> menus = new java.util.HashSet<>();
        for (int i = 0; i < details.getJSONArray("menus").length(); i++) {
            // String.valueOf accepts a numeric or a string id.
            menus.add(String.valueOf(details.getJSONArray("menus").getJSONObject(i).get("id")));
        }
        assertTrue(menus.contains(forAll) && menus.contains(ofMsp), details.toString());
        assertFalse(menus.contains(ofAcme), details.toString());
        String roles = details.getJSONArray("roles").toString();
        // The roles must include SDAdmin and exclude SDAccountManager.
        assertTrue(roles.contains("\"SDAdmin\"") && !roles.contains("SDAccountManager"), roles);
    }

    // ---- problems ----

    @Test
    void problemWithTemplateIsAddedAndLinkedToAChange() throws Exception {
        // A template tied to the MSP account.
        String templateId = add("problem_templates", "problem_template", new JSONObject().put("name", unique("Outage")).put("associated_accounts", new JSONArray().put(ref(MSP_ACCOUNT))));
        JSONObject problem = added("problems", "problem", new JSONObject().put("title", "Mail outage").put("account", ref(MSP_ACCOUNT)).put("template", ref(templateId)));
        // No site was sent, so this is the site the server set.
        assertEquals(MSP_SITE, problem.getJSONObject("site").getString("id"));
        String changeId = add("changes", "change", new JSONObject().put("title", "Patch mail").put("account", ref(MSP_ACCOUNT)));

        // The link's own id is not needed; add asserts that it was accepted.
        add("problems/" + problem.getString("id") + "/changes", "problem_change", new JSONObject().put("change", ref(changeId)));
        JSONArray linked = Http.v3("GET", "problems/" + problem.getString("id") + "/changes", null).getJSONArray("changes");
        // The problem must now be linked to exactly this one change.
        assertEquals(new JSONArray().put(changeId).toString(), ids(linked, "change").toString());

        // The sites a problem of the template may be in are those of the template's accounts.
        JSONArray sites = Http.v3("GET", "problems/allowed_values", new JSONObject().put("field", "site").put("template", ref(templateId))).getJSONArray("site");
        assertEquals(MSP_SITE, sites.getJSONObject(0).getString("id"));
    }

    @Test
    void problemRefusesAnUnknownAccountAndALinkToAnUnknownChange() throws Exception {
        // 999999 is an account id no record is expected to have.
        assertRefused(Http.v3("POST", "problems", in("problem", new JSONObject().put("title", "x").put("account", ref("999999")))), "account");
        String problemId = add("problems", "problem", new JSONObject().put("title", "Lonely").put("account", ref(MSP_ACCOUNT)));
        // The same kind of id for the change to be linked.
        assertRefused(Http.v3("POST", "problems/" + problemId + "/changes", in("problem_change", new JSONObject().put("change", ref("999999")))), "change");
    }

    @Test
    void problemOfACustomerAccountMayNotBeLinkedToAChangeOfAnotherAccount() throws Exception {
        String acme = account("Acme");
        // The problem is created in a customer account, not the MSP's.
        JSONObject problem = added("problems", "problem", new JSONObject().put("title", "Acme outage").put("account", ref(acme)));
        assertEquals(acme, problem.getJSONObject("account").getString("id"));
        String sameAccountChange = add("changes", "change", new JSONObject().put("title", "Acme fix").put("account", ref(acme)));
        // Linking a change of the same account succeeds, since add asserts success.
        add("problems/" + problem.getString("id") + "/changes", "problem_change", new JSONObject().put("change", ref(sameAccountChange)));

        String otherChange = add("changes", "change", new JSONObject().put("title", "Globex fix").put("account", ref(account("Globex"))));
        JSONObject refused = Http.v3("POST", "problems/" + problem.getString("id") + "/changes", in("problem_change", new JSONObject().put("change", ref(otherChange))));
        // Only the status code 4002 of the first message is checked here, not a field.
        assertEquals(4002, firstMessage(refused).getInt("status_code"), refused.toString());
    }

    // ---- changes, CAB, approvals ----

    @Test
    void changeIsLinkedToAProjectAndApprovedByAUserOfItsAccount() throws Exception {
        String templateId = add("change_templates", "change_template", new JSONObject().put("name", unique("Patch")).put("associated_accounts", new JSONArray().put(ref(MSP_ACCOUNT))));
        String changeId = add("changes", "change", new JSONObject().put("title", "Patch servers").put("account", ref(MSP_ACCOUNT)).put("template", ref(templateId)));
        String projectId = add("projects", "project", new JSONObject().put("title", unique("Servers")).put("account", ref(MSP_ACCOUNT)));
        // add asserts that the change-to-project link was accepted.
        add("changes/" + changeId + "/projects", "change_project", new JSONObject().put("project", ref(projectId)));
        JSONArray linked = Http.v3("GET", "changes/" + changeId + "/projects", null).getJSONArray("projects");
        assertEquals(new JSONArray().put(projectId).toString(), ids(linked, "project").toString());

        // A CAB for all accounts.
        String cabId = add("cabs", "cab", new JSONObject().put("name", unique("CAB")).put("all_accounts", true));
        assertTrue(Http.v3("GET", "cabs/" + cabId, null).getJSONObject("cab").getBoolean("all_accounts"));
        // A technician of an account reads the CAB of that account (MSPCMCachedAdminEntityHandler checks its account).
        JSONObject acme = added("accounts", "account", new JSONObject().put("name", unique("Acme")));
        // A CAB tied to Acme only.
        String acmeCab = add("cabs", "cab", new JSONObject().put("name", unique("CAB")).put("associated_accounts", new JSONArray().put(ref(acme.getString("id")))));
        String key = V3AdminEntitiesTest.technicianKey(acme.getJSONObject("default_site").getString("id"));
        // The technician reads the CAB and sees Acme as its account.
        assertEquals(acme.getString("id"), v3As(key, "GET", "cabs/" + acmeCab).getJSONObject("cab").getJSONObject("account").getString("id"));

        String joe = requester();
        // Joe, a requester of the MSP account, is accepted as approver.
        add("changes/" + changeId + "/approvals", "change_approval", new JSONObject().put("approver", ref(joe)));
        // A user of another account may not approve a change of the MSP organisation.
        assertRefused(Http.v3("POST", "changes/" + changeId + "/approvals", in("change_approval", new JSONObject().put("approver", ref(requesterOfAnotherAccount())))), "approver");
    }

    @Test
    void changeRoleTakesUsersOfTheChangesAccountOnly() throws Exception {
        String roleName = unique("Reviewer");
        // The role's name is unique, because the refusal below is matched on it.
        String roleId = add("change_roles", "change_role", new JSONObject().put("name", roleName));
        String changeId = add("changes", "change", new JSONObject().put("title", "Review me").put("account", ref(MSP_ACCOUNT)));
        // A requester of the MSP account is accepted in the role on an MSP change.
        add("changes/" + changeId + "/roles", "change_to_change_role", new JSONObject().put("role", ref(roleId)).put("user", ref(requester())));
        // The refusal names the role the user was given.
        assertRefused(Http.v3("POST", "changes/" + changeId + "/roles", in("change_to_change_role", new JSONObject().put("role", ref(roleId)).put("user", ref(requesterOfAnotherAccount())))), roleName);
    }

    @Test
    void changeFromATemplateTakesItsDefaultRoleUsersOfTheChangesAccountOnly() throws Exception {
        String roleId = add("change_roles", "change_role", new JSONObject().put("name", unique("Implementer")));
        // Joe is a requester of the MSP organisation, Bob of another account, each in a department of his account's site.
        String mspDept = add("departments", "department", new JSONObject().put("name", unique("Ops")).put("site", ref(MSP_SITE)));
        JSONObject globex = added("accounts", "account", new JSONObject().put("name", unique("Globex")));
        // A department at Globex's default site for Bob.
        String globexDept = add("departments", "department", new JSONObject().put("name", unique("Ops")).put("site", ref(globex.getJSONObject("default_site").getString("id"))));
        String joe = add("requesters", "requester", new JSONObject().put("name", unique("Joe")).put("account", ref(MSP_ACCOUNT)).put("department", ref(mspDept)));
        String bob = add("requesters", "requester", new JSONObject().put("name", unique("Bob")).put("account", ref(globex.getString("id"))).put("department", ref(globexDept)));
        // A template for all accounts that gives both Joe and Bob the same role.
        String templateId = add("change_templates", "change_template", new JSONObject().put("name", unique("Rollout")).put("all_accounts", true)
                .put("roles", new JSONArray().put(new JSONObject().put("role", ref(roleId)).put("user", ref(joe))).put(new JSONObject().put("role", ref(roleId)).put("user", ref(bob)))));
        String changeId = add("changes", "change", new JSONObject().put("title", "Roll out").put("account", ref(MSP_ACCOUNT)).put("template", ref(templateId)));
        JSONArray roles = Http.v3("GET", "changes/" + changeId + "/roles", null).getJSONArray("roles");
        // Bob is dropped, so the MSP change's roles list only Joe.
        assertEquals(new JSONArray().put(joe).toString(), ids(roles, "user").toString());
    }

    @Test
    void changeRefusesASiteOfAnotherAccount() throws Exception {
        // The default site of a new account.
        String site = siteOfAnotherAccount();
        assertRefused(Http.v3("POST", "changes", in("change", new JSONObject().put("title", "x").put("account", ref(MSP_ACCOUNT)).put("site", ref(site)))), "site");
    }

    // ---- projects ----

    @Test
    void projectIsMappedToItsSitesAccountAndLinkedToARequest() throws Exception {
        String templateId = add("project_templates", "project_template", new JSONObject().put("name", unique("Rollout")).put("associated_accounts", new JSONArray().put(ref(MSP_ACCOUNT))));
        String joe = requester();
        // The owner is Joe, a requester of the MSP account, and no site is sent.
        JSONObject project = added("projects", "project", new JSONObject().put("title", unique("Rollout")).put("account", ref(MSP_ACCOUNT))
                .put("template", ref(templateId)).put("owner", ref(joe)));
        assertEquals(MSP_SITE, project.getJSONObject("site").getString("id"));
        // The project's associated_accounts begins with the MSP account.
        assertEquals(MSP_ACCOUNT, project.getJSONArray("associated_accounts").getJSONObject(0).getString("id"));
        // an edit keeps the project's account, which may not be changed
        String path = "projects/" + project.getString("id");
        // A rename is accepted, and the answer carries the new title.
        assertEquals("Rollout renamed", Http.v3("PUT", path, in("project", new JSONObject().put("title", "Rollout renamed"))).getJSONObject("project").getString("title"));
        // Moving the project to another account is refused, and the refusal names account.
        assertRefused(Http.v3("PUT", path, in("project", new JSONObject().put("account", ref(account("Other"))))), "account");

        String requestId = request("Part of the rollout", ADMIN);
        // A request of the MSP account is linked to the project.
        add("projects/" + project.getString("id") + "/requests", "project_request", new JSONObject().put("request", ref(requestId)));
        JSONArray linked = Http.v3("GET", "projects/" + project.getString("id") + "/requests", null).getJSONArray("requests");
        // The project must now be linked to exactly this one request.
        assertEquals(new JSONArray().put(requestId).toString(), ids(linked, "request").toString());

        // The owner must be a user of the project's account (or of the MSP organisation).
        assertRefused(Http.v3("POST", "projects", in("project", new JSONObject().put("title", "x").put("account", ref(MSP_ACCOUNT)).put("owner", ref(requesterOfAnotherAccount())))), "owner");
    }

    @Test
    void projectHistoryIsKeptAndFilteredByTheProjectsAccount() throws Exception {
        String acme = account("Acme");
        String projectId = add("projects", "project", new JSONObject().put("title", unique("Move")).put("account", ref(acme)));
        // A search criterion on account "is" Acme, sent as the body of the history GET.
        JSONObject byAccount = new JSONObject().put("list_info", new JSONObject().put("search_criteria", new JSONArray().put(new JSONObject().put("field", "account")
                .put("condition", "is").put("values", new JSONArray().put(acme)))));
        // The first history entry of a new project is its "add" operation.
        assertEquals("add", Http.v3("GET", "projects/" + projectId + "/history", byAccount).getJSONObject("history").getJSONArray("history").getJSONObject(0).getString("operation"));
        // The same criterion is changed in place to the MSP account, so no rebuild is needed.
        byAccount.getJSONObject("list_info").getJSONArray("search_criteria").getJSONObject(0).put("values", new JSONArray().put(MSP_ACCOUNT));
        // With the MSP account the history is empty, since the project is Acme's.
        assertTrue(Http.v3("GET", "projects/" + projectId + "/history", byAccount).getJSONObject("history").getJSONArray("history").isEmpty());
    }

    @Test
    void taskOfAProjectOrOfItsMilestoneTakesTheProjectsAccount() throws Exception {
        String acme = account("Acme");
        String projectId = add("projects", "project", new JSONObject().put("title", unique("Move")).put("account", ref(acme)));
        // MSPTaskValidator: the project's account (ProjectAccMapping), and for a milestone the account of its project
        assertEquals(acme, added("projects/" + projectId + "/tasks", "project_task", new JSONObject().put("title", "Pack")).getJSONObject("account").getString("id"));
        // A milestone with no fields.
        String milestone = add("projects/" + projectId + "/milestones", "milestone", new JSONObject());
        // A task added under the milestone.
        String taskId = add("projects/" + projectId + "/milestones/" + milestone + "/tasks", "milestone_task", new JSONObject().put("title", "Unpack"));
        JSONArray tasks = Http.v3("GET", "projects/" + projectId + "/milestones/" + milestone + "/tasks", null).getJSONArray("tasks");
        assertEquals(1, tasks.length());
        assertEquals(taskId, tasks.getJSONObject(0).getString("id"));
        // The milestone's task also takes the project's account, Acme.
        assertEquals(acme, tasks.getJSONObject(0).getJSONObject("account").getString("id"));
    }

    @Test
    void projectTemplateWidenedToSeveralAccountsKeepsOnlyTheMSPMembers() throws Exception {
        String acme = account("Acme");
        // A template tied to Acme alone.
        String templateId = add("project_templates", "project_template", new JSONObject().put("name", unique("Fit-out")).put("associated_accounts", new JSONArray().put(ref(acme))));
        String joe = requester();
        String bob = add("requesters", "requester", new JSONObject().put("name", unique("Bob")).put("account", ref(acme)));
        // Joe, of the MSP account, becomes a member.
        add("project_templates/" + templateId + "/members", "project_template_member", new JSONObject().put("user", ref(joe)));
        // Bob, of Acme, becomes a member.
        add("project_templates/" + templateId + "/members", "project_template_member", new JSONObject().put("user", ref(bob)));

        // The template is widened to Acme and the MSP account.
        JSONObject widened = Http.v3("PUT", "project_templates/" + templateId, in("project_template", new JSONObject().put("associated_accounts", new JSONArray().put(ref(acme)).put(ref(MSP_ACCOUNT)))));
        assertEquals("success", status(widened), widened.toString());
        JSONArray members = Http.v3("GET", "project_templates/" + templateId + "/members", null).getJSONArray("members");
        // Only Joe remains a member, and Bob, of Acme, is dropped.
        assertEquals(new JSONArray().put(joe).toString(), ids(members, "user").toString());
    }

    @Test
    void projectFromATemplateTakesItsMembersAndNoUserOfAnotherAccount() throws Exception {
        String acme = account("Acme");
        // A template tied to Acme alone.
        String templateId = add("project_templates", "project_template", new JSONObject().put("name", unique("Move")).put("associated_accounts", new JSONArray().put(ref(acme))));
        String ann = add("requesters", "requester", new JSONObject().put("name", unique("Ann")).put("account", ref(acme)));
        // Ann, a requester of Acme, becomes its only member.
        add("project_templates/" + templateId + "/members", "project_template_member", new JSONObject().put("user", ref(ann)));

        // The project is made from the template in the same account.
        String projectId = add("projects", "project", new JSONObject().put("title", unique("Office move")).put("account", ref(acme)).put("template", ref(templateId)));
        String path = "projects/" + projectId + "/members";
        // The project's members are exactly the template's, only Ann.
        assertEquals(new JSONArray().put(ann).toString(), ids(Http.v3("GET", path, null).getJSONArray("members"), "user").toString());
        // A requester of another account is refused as a member, and the refusal names user.
        assertRefused(Http.v3("POST", path, in("project_member", new JSONObject().put("user", ref(requesterOfAnotherAccount())))), "user");
    }

    // ---- releases ----

    @Test
    void releaseWithTemplateIsLinkedToAChangeAndRefusesAnApproverOfAnotherAccount() throws Exception {
        String templateId = add("release_templates", "release_template", new JSONObject().put("name", unique("Quarterly")).put("associated_accounts", new JSONArray().put(ref(MSP_ACCOUNT))));
        // A release of the MSP account from a template tied to it.
        JSONObject release = added("releases", "release", new JSONObject().put("title", "Q1").put("account", ref(MSP_ACCOUNT)).put("template", ref(templateId)));
        assertEquals(MSP_ACCOUNT, release.getJSONObject("account").getString("id"));
        String changeId = add("changes", "change", new JSONObject().put("title", "Ship Q1").put("account", ref(MSP_ACCOUNT)));

        // add asserts that the change-to-release link was accepted.
        add("releases/" + release.getString("id") + "/changes", "release_change", new JSONObject().put("change", ref(changeId)));
        JSONArray linked = Http.v3("GET", "releases/" + release.getString("id") + "/changes", null).getJSONArray("changes");
        assertEquals(new JSONArray().put(changeId).toString(), ids(linked, "change").toString());

        // A requester of another account is refused as approver.
        assertRefused(Http.v3("POST", "releases/" + release.getString("id") + "/approvals", in("release_approval", new JSONObject().put("approver", ref(requesterOfAnotherAccount())))), "approver");
    }

    @Test
    void defaultReleaseTemplateIsForAllAccountsOnly() throws Exception {
        // A template tied to Acme. It is reused below, so it must not be changed.
        JSONObject tied = new JSONObject().put("name", unique("Hotfix")).put("associated_accounts", new JSONArray().put(ref(account("Acme"))));
        // A copy of tied with is_default set is refused. Copying keeps is_default out of tied
        // itself.
        assertRefused(Http.v3("POST", "release_templates", in("release_template", new JSONObject(tied.toString()).put("is_default", true))), "is_default");
        // The same template without the default flag is created.
        String templateId = add("release_templates", "release_template", tied);
        // Setting it as default by an edit is refused too.
        assertRefused(Http.v3("PUT", "release_templates/" + templateId, in("release_template", new JSONObject().put("is_default", true))), "is_default");
        // A template with no accounts is accepted as default.
        assertTrue(added("release_templates", "release_template", new JSONObject().put("name", unique("Standard")).put("is_default", true)).getBoolean("is_default"));
    }

    @Test
    void releaseOfACustomerAccountTakesChangesOfItsAccountOrOfTheMSPOnly() throws Exception {
        String acme = account("Acme");
        // A release of Acme.
        String releaseId = add("releases", "release", new JSONObject().put("title", "Acme R1").put("account", ref(acme)));
        String mspChange = add("changes", "change", new JSONObject().put("title", "Shared fix").put("account", ref(MSP_ACCOUNT)));
        // A change of the MSP account may be linked to Acme's release.
        add("releases/" + releaseId + "/changes", "release_change", new JSONObject().put("change", ref(mspChange)));

        String otherChange = add("changes", "change", new JSONObject().put("title", "Globex fix").put("account", ref(account("Globex"))));
        // A change of Globex is refused, and the refusal names change.
        assertRefused(Http.v3("POST", "releases/" + releaseId + "/changes", in("release_change", new JSONObject().put("change", ref(otherChange)))), "change");
    }

    @Test
    void releaseRoleIsGivenOnlyToAUserOfTheReleasesAccount() throws Exception {
        String roleName = unique("Reviewer");
        // A release role open to all user types, with a unique name.
        String roleId = add("release_roles", "release_role", new JSONObject().put("name", roleName).put("user_type", "ALL"));
        // The release is created with the role already given to an MSP requester.
        String releaseId = add("releases", "release", new JSONObject().put("title", "R1").put("account", ref(MSP_ACCOUNT))
                .put("roles", new JSONArray().put(new JSONObject().put("role", ref(roleId)).put("user", ref(requester())))));
        // A role list that gives the role to a requester of another account.
        JSONObject others = new JSONObject().put("roles", new JSONArray().put(new JSONObject().put("role", ref(roleId)).put("user", ref(requesterOfAnotherAccount()))));
        // The edit is refused with the role's name as the field.
        assertRefused(Http.v3("PUT", "releases/" + releaseId, in("release", others)), roleName);
    }

    @Test
    void releaseNotificationsOfferTheAccountName() throws Exception {
        // An admin endpoint outside V3. It returns a flat object mapping each variable to its
        // label for the release_created notification.
        JSONObject variables = new JSONObject(Http.call("GET", "/api/admin/notifications?notifType=release&action=notification_fields&notification_type=release_created", null).body());
        // ${account.name} is labelled "Account".
        assertEquals("Account", variables.getString("${account.name}"), variables.toString());
    }
}
