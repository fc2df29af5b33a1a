/*
 * Drives the v1, admin and V3 endpoints of the shared server through Http and asserts on the
 * parsed answers. The v1 helper wraps details in the operation/details envelope as INPUT_DATA,
 * while operation and result dig into the JSON reply. All tests share one server and its data.
 * Where a clash or a leftover record would matter, they create their own accounts, requesters and
 * templates under Http.unique names. The converter test is the only one that changes a system
 * property, and it clears it in finally.
 */
package com.calvodex.mspdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The v1 API (/sdpapi/...), the admin API (/api/admin/...) and the account login URL, as a caller reaches them. */
class V1ApiTest {

    /** A v1 call in FORMAT whose input is {"operation":{"details":DETAILS}} (no input when null). */
    private static HttpResponse<String> v1(String method, String path, String format, JSONObject details) throws Exception {
        // With null details only format is sent. Otherwise details {"accountname":"A"} becomes
        // INPUT_DATA {"operation":{"details":{"accountname":"A"}}}, form-encoded.
        String form = details == null ? Http.form("format", format)
                : Http.form("format", format, "INPUT_DATA", new JSONObject().put("operation", new JSONObject().put("details", details)).toString());
        // GET carries the form in the query string with no body; other methods send it as the
        // body, always with the admin key.
        return method.equals("GET") ? Http.call(method, path + "?" + form, null) : Http.call(method, path, form);
    }

    /** The "operation" of a json answer. */
    private static JSONObject operation(HttpResponse<String> answer) {
        // Throws JSONException if the body is not JSON or has no operation, so a non-JSON answer
        // fails the test here.
        return new JSONObject(answer.body()).getJSONObject("operation");
    }

    private static JSONObject result(HttpResponse<String> answer) {
        return operation(answer).getJSONObject("result");
    }

    private static JSONObject details(String name, Object value) {
        return new JSONObject().put(name, value);
    }

    @Test
    void adminModuleKeepsAccountsChecksAccountNamesAndServesTheOtherModules() throws Exception {
        // The test expects a new account to come back with an accountid and at least one site,
        // whose name is used below.
        JSONObject added = operation(v1("POST", "/sdpapi/admin/account", "json", details("accountname", "V1 Json Account")));
        assertEquals("Success", added.getJSONObject("result").getString("status"), added.toString());
        String accountId = added.getJSONObject("details").getString("accountid");
        String siteName = added.getJSONObject("details").getJSONArray("sites").getJSONObject(0).getString("sitename");
        // No format parameter is given and the input is XML, so the answer is checked as XML text.
        String xml = Http.call("POST", "/sdpapi/admin/account", Http.form("INPUT_DATA", "<operation><details><accountname>V1 Xml Account</accountname></details></operation>")).body();
        assertTrue(xml.contains("<status>Success</status>") && xml.contains("<accountname>V1 Xml Account</accountname>"), xml);

        // The name is sent unchanged. The non-ASCII description checks that UTF-8 survives the
        // form encoding both ways.
        JSONObject edited = operation(v1("PUT", "/sdpapi/admin/account/" + accountId, "json", details("accountname", "V1 Json Account").put("description", "Café")));
        assertEquals("Café", edited.getJSONObject("details").getString("description"), edited.toString());
        // The HTML format lists account names as table cells; both accounts added above must be
        // there.
        String html = Http.call("GET", "/sdpapi/admin/account?format=html", null).body();
        assertTrue(html.contains("<td>V1 Json Account</td>") && html.contains("<td>V1 Xml Account</td>"), html);

        JSONObject sites = operation(v1("GET", "/sdpapi/admin/site", "json", details("accountname", "V1 Json Account")));
        // Compared as text, so only a "name" entry equal to the returned site name is needed.
        assertTrue(sites.getJSONObject("details").toString().contains("\"name\":\"" + siteName + "\""), sites.toString());
        assertEquals("Account with the specified name not found", result(v1("GET", "/sdpapi/admin/site", "json", details("accountname", "No Such Account"))).getString("message"));
        // HTML output, with XML input carried in a GET query string.
        String htmlSites = Http.call("GET", "/sdpapi/admin/site?" + Http.form("format", "html", "INPUT_DATA", "<operation><details><accountname>V1 Json Account</accountname></details></operation>"), null).body();
        assertTrue(htmlSites.contains("<td>" + siteName + "</td>"), htmlSites);

        // These modules must answer Success even with no INPUT_DATA at all.
        assertEquals("Success", result(v1("GET", "/sdpapi/notification", "json", null)).getString("status"));
        assertEquals("Success", result(v1("GET", "/sdpapi/cmdb/ci", "json", null)).getString("status"));
        // Request templates take lowercase input_data holding a requesttemplate object, not the
        // operation envelope. They answer under request_templates.
        JSONObject template = new JSONObject(Http.call("POST", "/sdpapi/requesttemplate",
                Http.form("format", "json", "input_data", "{\"requesttemplate\":{\"name\":\"V1 Template\",\"select_allaccounts\":true}}")).body());
        assertEquals("V1 Template", template.getJSONObject("request_templates").getString("name"), template.toString());
    }

    @Test
    void anAccountAddedWithABusinessImpactOfTheDesksListKeepsItsMailDomain() throws Exception {
        // Spaces in the unique name become hyphens, e.g. "impact 81234567-5" gives
        // impact-81234567-5.test.
        String domain = Http.unique("impact").replace(' ', '-') + ".test";
        assertTrue(operation(v1("GET", "/sdpapi/admin/impact", "json", null)).toString().contains("\"name\":\"High\""));
        // The mail domain is sent as bracketed list text. The V3 read must return it as a JSON
        // array holding that one string.
        JSONObject added = operation(v1("POST", "/sdpapi/admin/account", "json", details("accountname", Http.unique("Impact")).put("businessimpact", "High").put("domainname", "[" + domain + "]")));
        String accountId = added.getJSONObject("details").getString("accountid");
        assertEquals("[\"" + domain + "\"]", Http.v3("GET", "accounts/" + accountId, null).getJSONObject("account").getJSONArray("domain_name").toString());
    }

    @Test
    void aTechnicianIsNotifiedOfARequestAssignedToHimAndMarksItRead() throws Exception {
        // A fresh technician, so the notification read at index 0 below can only be the one this
        // request causes.
        JSONObject tech = WebScreensTest.technician(Http.unique("notified"));
        String key = tech.getString("technicianKey");
        // Account and requester id 1 are expected in the seeded data. Assigning the technician
        // here is what should create his notification.
        String requestId = Http.v3("POST", "requests", Http.in("request", new JSONObject().put("subject", "Printer down").put("account", Http.ref("1"))
                .put("requester", Http.ref("1")).put("technician", Http.ref(tech.getString("technicianId"))))).getJSONObject("request").getString("id");
        JSONObject listed = notifications(key).getJSONObject(0);
        // All three values are compared as strings, including isread, which is "false" rather than
        // a boolean.
        assertEquals(List.of(requestId, "Request " + requestId + " is assigned to you.", "false"), List.of(listed.get("moduleid"), listed.get("description"), listed.get("isread")));
        // Marked read with the technician's own key rather than the admin key.
        JSONObject read = operation(Http.call("PUT", "/sdpapi/notification/" + listed.getString("notificationid"), Http.form("format", "json", "INPUT_DATA", "{\"notification\":{\"isread\":true}}"), key));
        assertEquals("Notification set as read", read.getJSONObject("result").getString("message"));
        assertEquals("true", notifications(key).getJSONObject(0).getString("isread"));
    }

    private static JSONArray notifications(String key) throws Exception {
        // The list is of the key holder's notifications, so each caller passes his own key.
        return operation(Http.call("GET", "/sdpapi/notification?format=json", null, key)).getJSONObject("details").getJSONArray("notification");
    }

    @Test
    void requestTemplateTakesOnlyAccountsThatExist() throws Exception {
        // Associated by the name of the seeded MSP Organization account.
        JSONObject template = new JSONObject(Http.call("POST", "/sdpapi/requesttemplate",
                Http.form("format", "json", "input_data", "{\"requesttemplate\":{\"name\":\"V1 MSP Template\",\"associated_accounts\":[{\"name\":\"MSP Organization\"}]}}")).body());
        assertEquals("V1 MSP Template", template.getJSONObject("request_templates").getString("name"), template.toString());
        JSONObject refused = result(Http.call("POST", "/sdpapi/requesttemplate",
                Http.form("format", "json", "input_data", "{\"requesttemplate\":{\"name\":\"V1 Nowhere Template\",\"associated_accounts\":[{\"name\":\"No Such Account\"}]}}")));
        assertEquals("Invalid value No Such Account for the field associated_accounts", refused.getString("message"));
    }

    @Test
    void requestTemplateAddedForAnAccountIsListedByItsNameAndGetsTheAccountFieldForIntegrations() throws Exception {
        // A unique account, so the filtered list below must hold exactly the one template added
        // for it.
        String acme = Http.unique("V1 Template Account");
        Http.v3("POST", "accounts", Http.in("account", new JSONObject().put("name", acme)));
        String id = new JSONObject(Http.call("POST", "/sdpapi/requesttemplate", Http.form("format", "json", "input_data", new JSONObject().put("requesttemplate",
                new JSONObject().put("name", "V1 Acme Template").put("associated_accounts", new JSONArray().put(details("name", acme)))).toString())).body()).getJSONObject("request_templates").getString("id");
        // The AccountName in list_info filters the GET listing to templates of that account.
        JSONArray listed = new JSONObject(Http.call("GET", "/sdpapi/requesttemplate?" + Http.form("format", "json", "input_data",
                new JSONObject().put("list_info", details("AccountName", acme)).toString()), null).body()).getJSONArray("request_templates");
        assertEquals(1, listed.length(), listed.toString());
        assertEquals(id, listed.getJSONObject(0).getString("id"));
        // {"for":"integration"} asks for layouts. The first one must be technician_layout with an
        // account field in its first section.
        JSONObject layout = new JSONObject(Http.call("GET", "/sdpapi/requesttemplate/" + id + "?" + Http.form("format", "json", "input_data", "{\"for\":\"integration\"}"), null).body())
                .getJSONObject("request_templates").getJSONArray("layouts").getJSONObject(0);
        assertEquals("technician_layout", layout.getString("name"));
        assertTrue(layout.getJSONArray("sections").getJSONObject(0).getJSONArray("fields").toString().contains("\"name\":\"account\""), layout.toString());
    }

    @Test
    void requestTemplateListOfAnAccountKeepsToItsTemplates() throws Exception {
        // A time-based name, so the account filter cannot match templates left by earlier runs or
        // tests.
        String acmeName = "V1 Acme " + System.nanoTime();
        String acme = Http.v3("POST", "accounts", new JSONObject().put("account", new JSONObject().put("name", acmeName))).getJSONObject("account").getString("id");
        // Made through V3 and linked by id; id 1 is the seeded account used for the MSP template.
        String ofAcme = Http.v3("POST", "request_templates", new JSONObject().put("request_template", new JSONObject().put("name", "V1 Acme printer")
                .put("associated_accounts", new JSONArray().put(new JSONObject().put("id", acme))))).getJSONObject("request_template").getString("id");
        String ofMsp = Http.v3("POST", "request_templates", new JSONObject().put("request_template", new JSONObject().put("name", "V1 MSP printer")
                .put("associated_accounts", new JSONArray().put(new JSONObject().put("id", "1"))))).getJSONObject("request_template").getString("id");
        String listed = new JSONObject(Http.call("GET", "/sdpapi/requesttemplate?" + Http.form("format", "json", "input_data",
                new JSONObject().put("list_info", new JSONObject().put("AccountName", acmeName)).toString()), null).body()).getJSONArray("request_templates").toString();
        // The id is matched with its quotes, so id 12 is not found inside "123".
        assertTrue(listed.contains("\"" + ofAcme + "\""), listed);
        assertFalse(listed.contains("\"" + ofMsp + "\""), listed);
    }

    @Test
    void adminApiKeepsTheJobSheetNotificationFields() throws Exception {
        // Saves show and hide lists, sent as JSON array text, for moduleid 7.
        JSONObject saved = new JSONObject(Http.call("POST", "/api/admin/notifications", Http.form("notifType", "jobsheet", "action", "get_selected_notification_fields",
                "moduleid", "7", "variable", "jobsheet", "showList", "[\"resource_name\",\"site\"]", "hideList", "[\"owner\"]")).body());
        assertEquals("success", saved.getString("status"));
        // Read back with the same notifType, moduleid and variable. Both lists must come back in
        // the order saved.
        JSONObject fields = new JSONObject(Http.call("GET", "/api/admin/notifications?notifType=jobsheet&action=notification_fields&moduleid=7&variable=jobsheet", null).body());
        assertEquals(List.of("resource_name", "site"), fields.getJSONArray("showList").toList());
        assertEquals(List.of("owner"), fields.getJSONArray("hideList").toList());
    }

    @Test
    void anAccountsLoginUrlLeadsToTheSameApi() throws Exception {
        // Registers the login URL v1login, which should make /v1login/... reach the same API.
        assertEquals("Success", result(v1("POST", "/sdpapi/admin/account", "json", details("accountname", "V1 Login Account").put("loginurl", "v1login"))).getString("status"));
        HttpResponse<String> prefixed = Http.call("GET", "/v1login/api/v3/accounts", null);
        assertEquals(200, prefixed.statusCode());
        // Whole bodies are compared, so the two account lists are fetched one right after the
        // other.
        assertEquals(Http.call("GET", "/api/v3/accounts", null).body(), prefixed.body());
    }

    @Test
    void refusesAnUnknownFormatMalformedInputAndAWrongFieldType() throws Exception {
        // The JSON is encoded by hand, because braces and quotes are not allowed unencoded in a
        // URI and URI.create would throw.
        String input = URLEncoder.encode("{\"operation\":{\"details\":{\"accountname\":\"Any Account\"}}}", StandardCharsets.UTF_8);
        // An unknown format still gets an answer, as XML, with status Failed.
        String unknownFormat = Http.call("GET", "/sdpapi/admin/site?format=yaml&INPUT_DATA=" + input, null).body();
        assertTrue(unknownFormat.contains("<status>Failed</status>"), unknownFormat);
        // Truncated JSON input must give status Failed, not an error page.
        assertEquals("Failed", result(Http.call("POST", "/sdpapi/admin/account", Http.form("format", "json", "INPUT_DATA", "{\"operation\":"))).getString("status"));
        // A change call without a format is answered with a message that only JSON is supported
        // for this module.
        assertTrue(Http.call("GET", "/sdpapi/change/1", null).body().contains("JSON format is only supported for change"));
        JSONObject template = result(Http.call("POST", "/sdpapi/requesttemplate",
                Http.form("format", "json", "input_data", "{\"requesttemplate\":{\"name\":\"V1 Bad Template\",\"select_allaccounts\":\"maybe\"}}")));
        assertEquals("The field select_allaccounts takes true or false", template.getString("message"));
    }

    @Test
    void refusesACallWithoutAKeyOrWithoutAMandatoryAccount() throws Exception {
        // The v1 API refuses a call without a key with 401, as V3 does.
        assertEquals(401, Http.call("GET", "/sdpapi/admin/account?format=json", null, null).statusCode());
        // Technician groups need accountname in the details; a call with no input names that
        // field.
        assertEquals("The field accountname is mandatory", result(v1("GET", "/sdpapi/admin/techgroup", "json", null)).getString("message"));
    }

    @Test
    void aRequesterAddedWithAFullNameIsNamedSoInHisAccount() throws Exception {
        String name = Http.unique("Rita Full");
        // The requester is added with a full name. The answer's details carry requesterid, name
        // and account name.
        JSONObject added = operation(v1("POST", "/sdpapi/admin/requester", "json", details("name", name).put("emailid", "rita@example.com").put("accountname", "MSP Organization")));
        assertEquals(List.of(name, "MSP Organization"), List.of(added.getJSONObject("details").get("name"), added.getJSONObject("details").get("account")), added.toString());
        // A single read answers with details as an array, while add answers with an object.
        JSONObject read = operation(v1("GET", "/sdpapi/admin/requester/" + added.getJSONObject("details").getString("requesterid"), "json", null));
        assertEquals(name, read.getJSONArray("details").getJSONObject(0).getString("name"), read.toString());
    }

    @Test
    void aRequesterWithoutASiteKeepsHisAccountWhenEdited() throws Exception {
        String requesterId = operation(v1("POST", "/sdpapi/admin/requester", "json", details("name", Http.unique("Sam")).put("accountname", "MSP Organization")))
                .getJSONObject("details").getString("requesterid");
        v1("PUT", "/sdpapi/admin/requester/" + requesterId, "json", details("name", "Sam Edited"));
        // Edited without an accountname, and the edit's answer is not checked; only the later read
        // must still show the account.
        JSONObject read = operation(v1("GET", "/sdpapi/admin/requester/" + requesterId, "json", null)).getJSONArray("details").getJSONObject(0);
        // opt yields null for a missing account, so the failure shows the object instead of
        // throwing.
        assertEquals(List.of("Sam Edited", "MSP Organization"), List.of(read.get("name"), read.opt("account")), read.toString());
    }

    @Test
    void aRequesterSignsInWithHisPasswordAndHisKeyKeepsToHisAccount() throws Exception {
        String account = Http.unique("V1 Requester Account");
        // the account has no support mail address and the requester no department (no site)
        String accountId = Http.v3("POST", "accounts", Http.in("account", new JSONObject().put("name", account))).getJSONObject("account").getString("id");
        String login = Http.unique("rita");
        Http.v3("POST", "requesters", Http.in("requester", new JSONObject().put("first_name", "Rita").put("login_name", login).put("password", "s3cret")
                .put("account", Http.ref(accountId))));
        // A wrong password answers under result with a message rather than a non-200 status.
        assertEquals("Login Failed. The user name or password is wrong", Http.signIn(login, "wrong").getJSONObject("result").getString("message"));
        // The key is read from technicianKey even for a requester.
        String key = Http.signIn(login, "s3cret").getJSONObject("details").getString("technicianKey");
        // With the requester's own key, the site list of his own account succeeds.
        assertEquals("List of sites", siteListAs(key, account));
        // MSPAPIV2Util: the account the call's details name (MSPXMLConfig's account display) is not the requester's
        assertEquals("The input data is not valid.", siteListAs(key, "MSP Organization"));
    }

    /** The message of a v1 site list of the named account, called with the key. */
    private static String siteListAs(String key, String accountName) throws Exception {
        String input = new JSONObject().put("operation", new JSONObject().put("details", details("accountname", accountName))).toString();
        // The given key replaces the admin key, so the answer depends on whose key it is.
        return operation(Http.call("GET", "/sdpapi/admin/site?" + Http.form("format", "json", "INPUT_DATA", input), null, key)).getJSONObject("result").getString("message");
    }

    @Test
    void anUnknownModuleOrSubmoduleIsNotSupported() throws Exception {
        // An unknown module is named in the message.
        assertEquals("Module nosuchmodule is not supported", result(v1("GET", "/sdpapi/nosuchmodule", "json", null)).getString("message"));
        String submodule = result(v1("GET", "/sdpapi/admin/nosuchsubmodule", "json", null)).getString("message");
        // Only the end of the message is checked, so any prefix passes.
        assertTrue(submodule.endsWith("Submodule nosuchsubmodule is not supported"), submodule);
    }

    @Test
    void aV1RequestListIsAnsweredThroughTheV3ApiWhenTheConverterIsOn() throws Exception {
        // A request of account 1 that the converted list must include.
        String requestId = Http.v3("POST", "requests", Http.in("request", new JSONObject().put("subject", "Converted").put("account", Http.ref("1")).put("requester", Http.ref("1"))))
                .getJSONObject("request").getString("id");
        // With the converter property unset, v1 request calls are not supported.
        assertEquals("Module request is not supported", result(v1("GET", "/sdpapi/request", "json", null)).getString("message"));
        // The server runs in this JVM, so setting the property here is expected to switch the
        // converter on for the next calls.
        System.setProperty("Integration.EnableV1APIConverter", "true");
        try {
            // limit 1000, so the new request is listed even with many requests from other tests.
            JSONObject listed = operation(v1("GET", "/sdpapi/request", "json", details("limit", "1000")));
            assertEquals("Request details fetched successfully", listed.getJSONObject("result").getString("message"));
            assertTrue(listed.getJSONArray("details").toString().contains("\"workorderid\":\"" + requestId + "\""), listed.toString());
            // Filtering by the seeded account's name must still include the request made for
            // account 1.
            JSONArray ofAccount = operation(v1("GET", "/sdpapi/request", "json", details("account", "MSP Organization"))).getJSONArray("details");
            assertTrue(ofAccount.toString().contains("\"workorderid\":\"" + requestId + "\""), ofAccount.toString());
        } finally {
            // Cleared in finally so later tests see the converter off again, even if an assertion
            // fails.
            System.clearProperty("Integration.EnableV1APIConverter");
        }
    }

    @Test
    void jobSheetFieldChoiceRefusesMoreThanEightFieldsOrHidingTheAssetName() throws Exception {
        // Nine fields against a limit of eight; the message only has to mention 8.
        JSONObject tooMany = new JSONObject(Http.call("POST", "/api/admin/notifications", Http.form("notifType", "jobsheet", "action", "get_selected_notification_fields",
                "moduleid", "8", "showList", "[1,2,3,4,5,6,7,8,9]", "hideList", "[]")).body());
        assertEquals("failed", tooMany.getString("status"));
        assertTrue(tooMany.getString("message").contains("8"), tooMany.toString());
        // Hiding resource_name is refused even with only one shown field.
        JSONObject hidden = new JSONObject(Http.call("POST", "/api/admin/notifications", Http.form("notifType", "jobsheet", "action", "get_selected_notification_fields",
                "moduleid", "8", "showList", "[\"site\"]", "hideList", "[\"resource_name\"]")).body());
        assertEquals("failed", hidden.getString("status"));
        assertTrue(hidden.has("message"), hidden.toString());
    }

    @Test
    void anAccountWithABusinessImpactTheDeskDoesNotKnowIsRefusedAndNotAdded() throws Exception {
        String name = Http.unique("Unknown Impact");
        // The business impact is not in the desk's list, so the add must fail.
        JSONObject refused = result(v1("POST", "/sdpapi/admin/account", "json", details("accountname", name).put("businessimpact", "No Such Impact")));
        assertEquals("Failed", refused.getString("status"), refused.toString());
        // The HTML account list must not show the name, so a refused add leaves no account behind.
        assertFalse(Http.call("GET", "/sdpapi/admin/account?format=html", null).body().contains("<td>" + name + "</td>"));
    }

    @Test
    void notificationsAreDeletedTogetherByTheIdsTheirDetailsList() throws Exception {
        // The ids are given as list text "[1,2]" in the details. Only the message is checked, not
        // whether notifications 1 and 2 existed.
        String input = new JSONObject().put("operation", new JSONObject().put("details", details("notificationids", "[1,2]"))).toString();
        JSONObject deleted = result(Http.call("DELETE", "/sdpapi/notification?" + Http.form("format", "json", "INPUT_DATA", input), null));
        assertEquals("Notifications deleted", deleted.getString("message"), deleted.toString());
    }
}
