package com.calvodex.mspdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The background and shared parts (jobs 63-73), each reached over HTTP the way the platform starts it. */
class BackgroundJobsTest {

    /** Job 63: the migration of the MSP's own account marks it as the MSP and the first entity, and passes the pre-checks. */
    @Test
    void migratesTheAccountsToTheCloudDesk() throws Exception {
        JSONObject answer = new JSONObject(Http.call("GET", "/OPtoODMigration.do?entity=account", null).body());
        assertEquals(0, answer.getJSONArray("pre_validation").length());
        JSONObject record = answer.getJSONArray("records").getJSONObject(0);
        assertTrue(record.getJSONObject("data").getJSONObject("account").getBoolean("is_msp"));
        assertTrue(record.getJSONObject("meta").getBoolean("isFirstEntity"));
    }

    /** Job 64: a solution imported without accounts becomes global (MSPSolutionImportAgent). */
    @Test
    void importsASolutionWithoutAccountsAsGlobal() throws Exception {
        JSONObject answer = new JSONObject(Http.call("POST", "/ImportData.do", Http.form("module", "solution",
                "csv", "Title\nReset a password\n", "map.title", "Title")).body());
        JSONObject solution = answer.getJSONArray("rows").getJSONObject(0).getJSONObject("result").getJSONObject("solution");
        assertTrue(solution.getBoolean("is_global"));
        assertEquals("Reset a password", solution.getString("title"));
    }
}
