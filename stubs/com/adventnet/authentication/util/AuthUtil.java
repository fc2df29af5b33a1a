// Stand-in for the service-desk platform's AuthUtil: the credential of the request being served (set by the
// sign-in filter), users looked up by login (tables AaaLogin, AaaAccount, AaaAuthorizedRole, SDAuthorizedRole, AaaRole) and their
// passwords (table AaaPassword, by login account: a salted SHA-256 hash).
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.SDQueryUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Keeps the signed-in credential per thread, and a thread keeps it until setUserCredential(null)
 * removes it. Login questions are answered with SQL through SDQueryUtil. A password matches when
 * SHA-256 over the salt bytes and then the password bytes, Base64-encoded, equals the stored
 * PASSWORD. getLoginIdForPassword tries every login of that name and returns the first that
 * matches. hasRole lets SDAdmin grant any role whose name does not start with SD.
 */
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

    /** A new salt for a password. */
    public static String newSalt() {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    /** The stored form of a password with its salt. */
    public static String hashPassword(String password, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The login of a login name (in the domain, when one other than "-" is given) whose password is the one given;
     * null when there is no such login or the password is another.
     */
    public static Long getLoginIdForPassword(String loginName, String domainName, String password) {
        if (loginName == null || password == null) {
            return null;
        }
        boolean anyDomain = domainName == null || "-".equals(domainName) || domainName.isEmpty();
        String sql = "SELECT l.LOGIN_ID, p.PASSWORD, p.SALT FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
                + " JOIN AaaPassword p ON p.ACCOUNT_ID = a.ACCOUNT_ID WHERE LOWER(l.NAME) = LOWER(?)";
        List<Object[]> logins = anyDomain ? SDQueryUtil.rows(sql, loginName) : SDQueryUtil.rows(sql + " AND LOWER(l.DOMAINNAME) = LOWER(?)", loginName, domainName);
        for (Object[] login : logins) {
            if (hashPassword(password, (String) login[2]).equals(login[1])) {
                return ((Number) login[0]).longValue();
            }
        }
        return null;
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

    /** The role names of a user's logins (a requester's roles given on the requester page are in SDAuthorizedRole). */
    public static List<String> getRoles(Long userId) {
        List<String> roles = new ArrayList<>();
        for (Object r : SDQueryUtil.column("SELECT DISTINCT r.NAME FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
                + " JOIN (SELECT ACCOUNT_ID, ROLE_ID FROM AaaAuthorizedRole UNION SELECT ACCOUNT_ID, ROLE_ID FROM SDAuthorizedRole) ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID"
                + " JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE l.USER_ID = ?", userId)) {
            roles.add((String) r);
        }
        return roles;
    }
}
