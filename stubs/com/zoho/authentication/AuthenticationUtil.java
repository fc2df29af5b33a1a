// Stand-in for the service-desk platform's AuthenticationUtil: the authentication account (table AaaAccount) of the
// signed-in login.
package com.zoho.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.SDQueryUtil;

public class AuthenticationUtil {

    public static Long getAccountID() {
        Credential c = AuthUtil.getUserCredential();
        return c == null ? null : SDQueryUtil.longValue("SELECT ACCOUNT_ID FROM AaaAccount WHERE LOGIN_ID = ?", c.getLoginId());
    }
}
