/*
 * Checks that the shared server answers the root path with 200 when the admin key is sent, and
 * refuses a V3 call that has no authtoken header with 401.
 */
package com.calvodex.mspdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void startsAndAnswersOnLoopback() throws Exception {
        assertEquals(200, Http.call("GET", "/", null).statusCode());
    }

    @Test
    void refusesACallWithoutAKey() throws Exception {
        assertEquals(401, Http.call("GET", "/api/v3/accounts", null, null).statusCode());
    }
}
