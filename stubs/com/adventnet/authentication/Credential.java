// Stand-in for the service-desk platform's Credential: the signed-in user (from the technician key) and the roles
// of its login.
package com.adventnet.authentication;

import java.util.List;

public class Credential {
    private final Long userId;
    private final Long loginId;
    private final String loginName;
    private final List<String> roles;

    public Credential(Long userId, Long loginId, String loginName, List<String> roles) {
        this.userId = userId;
        this.loginId = loginId;
        this.loginName = loginName;
        this.roles = roles;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getLoginId() {
        return loginId;
    }

    public String getLoginName() {
        return loginName;
    }

    public List<String> getRoles() {
        return roles;
    }
}
