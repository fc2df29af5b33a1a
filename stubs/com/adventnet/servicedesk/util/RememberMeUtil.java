// Stand-in for the service-desk platform's RememberMeUtil: cookies of the request and the authentication account
// (table AaaAccount) of a user.
package com.adventnet.servicedesk.util;

import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.SDQueryUtil;

import javax.servlet.http.HttpServletRequest;

public class RememberMeUtil {
    public String getCookieValue(HttpServletRequest request, String name) {
        return CommonAssetUtil.getInstance().getCookieValue(request, name);
    }

    public Long getAccountID(Long userId) {
        return SDQueryUtil.longValue("SELECT a.ACCOUNT_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.USER_ID = ?", userId);
    }
}
