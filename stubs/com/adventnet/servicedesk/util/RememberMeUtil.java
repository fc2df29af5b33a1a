// Stand-in for the service-desk platform's RememberMeUtil: cookies of the request and the authentication account
// (table AaaAccount) of a user.
package com.adventnet.servicedesk.util;

import com.adventnet.servicedesk.utils.SDQueryUtil;

import javax.servlet.http.HttpServletRequest;

public class RememberMeUtil {
    public String getCookieValue(HttpServletRequest request, String name) {
        if (request.getCookies() != null) {
            for (javax.servlet.http.Cookie c : request.getCookies()) {
                if (c.getName().equals(name)) {
                    return c.getValue();
                }
            }
        }
        return null;
    }

    public Long getAccountID(Long userId) {
        return SDQueryUtil.longValue("SELECT a.ACCOUNT_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.USER_ID = ?", userId);
    }
}
