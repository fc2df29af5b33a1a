package com.calvodex.mspdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** V3 API jobs 22-36: solutions and topics, announcements, assets, DC associations, categories, backup approvers, form rules, O365 domains, roles, SLAs, notifications, users, user groups, CI relationships, links/configurations/reports. */
class V3AdminEntitiesTest {

    private static JSONObject in(String entity, String json) {
        return new JSONObject().put(entity, new JSONObject(json));
    }

    private static int status(JSONObject answer) {
        return answer.getJSONObject("response_status").getInt("status_code");
    }

    /** The field named by the first message of a failed answer. */
    private static String failedField(JSONObject answer) {
        return answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).optString("field");
    }

    /** A new account; answers {id, site} (its default site). */
    private static JSONObject account() throws Exception {
        JSONObject acc = Http.v3("POST", "accounts", in("account", "{\"name\":\"Acc " + UUID.randomUUID() + "\"}")).getJSONObject("account");
        return new JSONObject().put("id", acc.getString("id")).put("site", acc.getJSONObject("default_site").getString("id"));
    }

    /** A technician of the MSP added over the API for the site (and so its account), given an API key; answers the key. */
    private static String technicianKey(String siteId) throws Exception {
        JSONObject tech = Http.v3("POST", "technicians", in("technician", "{\"first_name\":\"Tech\",\"account\":{\"id\":\"1\"},\"associated_sites\":[{\"id\":\"" + siteId + "\"}]}"));
        assertEquals(2000, status(tech), tech.toString());
        long userId = Long.parseLong(tech.getJSONObject("technician").getString("id"));
        String key = UUID.randomUUID().toString().toUpperCase();
        // The key a technician would generate on his profile page (no API path makes one).
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long loginId = 100000 + userId;
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME, CREATEDTIME) VALUES (?, ?, ?, '-', 0)")) {
                ps.setLong(1, loginId);
                ps.setLong(2, userId);
                ps.setString(3, "tech" + userId);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO TechnicianKeyDefinition (TECHNICIANKEY, LOGIN_ID, VALIDITY, STATUS, CREATEDTIME) VALUES (?, ?, -1, 'active', 0)")) {
                ps.setString(1, key);
                ps.setLong(2, loginId);
                ps.executeUpdate();
            }
        }
        return key;
    }

    /** A V3 call as the technician of the key. */
    private static JSONObject v3As(String key, String method, String path, JSONObject inputData) throws Exception {
        String body = inputData == null ? null : Http.form("input_data", inputData.toString());
        if (body != null && method.equals("GET")) {
            return new JSONObject(Http.call(method, "/api/v3/" + path + "?" + body, null, key).body());
        }
        return new JSONObject(Http.call(method, "/api/v3/" + path, body, key).body());
    }

    private static List<String> values(JSONArray items, String key) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            list.add(items.getJSONObject(i).optString(key));
        }
        return list;
    }

    // ---- 22. solutions and topics ----

    @Test
    void solutionOfAnAccountIsListedOnlyForThatAccountsTechnicians() throws Exception {
        JSONObject acme = account();
        JSONObject beta = account();
        String forAcme = Http.v3("POST", "solutions", in("solution", "{\"title\":\"Reset Acme VPN\",\"associated_accounts\":[{\"id\":\"" + acme.getString("id") + "\"}]}")).getJSONObject("solution").getString("id");
        String forBeta = Http.v3("POST", "solutions", in("solution", "{\"title\":\"Reset Beta VPN\",\"associated_accounts\":[{\"id\":\"" + beta.getString("id") + "\"}]}")).getJSONObject("solution").getString("id");
        String global = Http.v3("POST", "solutions", in("solution", "{\"title\":\"Reboot\",\"is_global\":true}")).getJSONObject("solution").getString("id");
        String acmeTech = technicianKey(acme.getString("site"));

        JSONObject acmeList = v3As(acmeTech, "GET", "solutions", new JSONObject().put("list_info", new JSONObject().put("row_count", 100)));
        List<String> listed = values(acmeList.getJSONArray("solutions"), "id");
        assertTrue(listed.contains(forAcme));
        assertTrue(listed.contains(global));
        assertFalse(listed.contains(forBeta));
        List<String> all = values(Http.v3("GET", "solutions", new JSONObject().put("list_info", new JSONObject().put("row_count", 100))).getJSONArray("solutions"), "id");
        assertTrue(all.contains(forBeta));
        // MSPSolutionHandler.isAuthorized: another account's solution is refused to the technician
        assertEquals(4002, status(v3As(acmeTech, "GET", "solutions/" + forBeta, null)));
        assertEquals(2000, status(v3As(acmeTech, "GET", "solutions/" + forAcme, null)));
    }

    @Test
    void solutionNeedsAnAccountOrToBeGlobal() throws Exception {
        // MSPSolutionValidator: neither accounts, account groups nor is_global
        JSONObject answer = Http.v3("POST", "solutions", in("solution", "{\"title\":\"Nowhere\"}"));
        assertEquals(4001, answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        assertEquals("associated_accounts", failedField(answer));
        // an account that does not exist is not one of the field's allowed values
        answer = Http.v3("POST", "solutions", in("solution", "{\"title\":\"Ghost\",\"associated_accounts\":[{\"id\":\"987654\"}]}"));
        assertEquals("associated_accounts", failedField(answer));
    }

    // ---- 26. categories ----

    @Test
    void categoryAddedForAnAccountIsScopedToIt() throws Exception {
        JSONObject acme = account();
        JSONObject beta = account();
        JSONObject added = Http.v3("POST", "categories", in("category", "{\"name\":\"Printers\",\"associated_accounts\":[{\"id\":\"" + beta.getString("id") + "\"}]}"));
        assertEquals(2000, status(added), added.toString());
        JSONObject category = added.getJSONObject("category");
        assertEquals(beta.getString("id"), category.getJSONArray("associated_accounts").getJSONObject(0).getString("id"));
        assertFalse(category.getBoolean("all_accounts"));
        String acmeTech = technicianKey(acme.getString("site"));
        List<String> listed = values(v3As(acmeTech, "GET", "categories", new JSONObject().put("list_info", new JSONObject().put("row_count", 100))).getJSONArray("categories"), "id");
        assertFalse(listed.contains(category.getString("id")));
        assertEquals(4002, status(v3As(acmeTech, "GET", "categories/" + category.getString("id"), null)));
    }
}
