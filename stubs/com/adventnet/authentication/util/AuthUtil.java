// Stand-in for the service-desk platform's AuthUtil: the credential of the request being served (set by the
// sign-in filter) and users looked up by login (tables AaaLogin, AaaAccount, AaaAuthorizedRole, AaaRole).
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.SDQueryUtil;

import java.util.ArrayList;
import java.util.List;

public class AuthUtil {
    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CREDENTIAL.remove();
        } else {
            CREDENTIAL.set(credential);
        }
    }

    /** The user of a login name in a domain (any domain when the domain is null or "-"). */
    public static Long getUserId(String loginName, String domainName) throws DataAccessException {
        if (domainName == null || "-".equals(domainName) || domainName.isEmpty()) {
            return SDQueryUtil.longValue("SELECT USER_ID FROM AaaLogin WHERE LOWER(NAME) = LOWER(?)", loginName);
        }
        return SDQueryUtil.longValue("SELECT USER_ID FROM AaaLogin WHERE LOWER(NAME) = LOWER(?) AND LOWER(DOMAINNAME) = LOWER(?)", loginName, domainName);
    }

    /** The credential of a login: its user, name and roles. */
    public static Credential getCredentialForLogin(Long loginId) {
        List<Object[]> login = SDQueryUtil.rows("SELECT USER_ID, NAME FROM AaaLogin WHERE LOGIN_ID = ?", loginId);
        if (login.isEmpty()) {
            return null;
        }
        Long userId = ((Number) login.get(0)[0]).longValue();
        return new Credential(userId, loginId, (String) login.get(0)[1], getRoles(userId));
    }

    /**
     * Whether roles grant a role: held outright, or a permission (a role not named SD..., which name kinds of user)
     * held by an administrator (SDAdmin).
     */
    public static boolean hasRole(List<String> roles, String role) {
        return roles.contains(role) || (role != null && !role.startsWith("SD") && roles.contains("SDAdmin"));
    }

    /** The role names of a user's logins. */
    public static List<String> getRoles(Long userId) {
        List<String> roles = new ArrayList<>();
        for (Object r : SDQueryUtil.column("SELECT DISTINCT r.NAME FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
                + " JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE l.USER_ID = ?", userId)) {
            roles.add((String) r);
        }
        return roles;
    }
}
