/*
 * Holds the logged user's profile without change after construction: user name, chosen role and
 * domain, role description, use cases, and the NES flag with its URL.
 */
package selveria.cfmu.chmi.access;

import java.util.Set;

/**
 * The profile of the logged user: the chosen role and domain, their use cases and the NES access.
 */
public final class Profile {

    private final String userName;
    private final String role;
    private final String domain;
    private final String roleDescription;
    /**
     * The set is stored as passed, not copied, so later changes made by the caller show through
     * getUseCases.
     */
    private final Set<String> useCases;
    private final boolean useNes;
    private final String nesUrl;

    public Profile(final String userName, final String role, final String domain, final Set<String> useCases,
            final boolean useNes, final String nesUrl) {
        // The six-argument form leaves the role description null, as with the profile built in
        // ChmiAccessTest.
        this(userName, role, domain, null, useCases, useNes, nesUrl);
    }

    public Profile(final String userName, final String role, final String domain, final String roleDescription,
            final Set<String> useCases, final boolean useNes, final String nesUrl) {
        this.userName = userName;
        this.role = role;
        this.domain = domain;
        this.roleDescription = roleDescription;
        this.useCases = useCases;
        this.useNes = useNes;
        this.nesUrl = nesUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getRole() {
        return role;
    }

    public String getDomain() {
        return domain;
    }

    public String getRoleDescription() {
        return roleDescription;
    }

    public Set<String> getUseCases() {
        return useCases;
    }

    public boolean isUseNes() {
        return useNes;
    }

    public String getNesUrl() {
        return nesUrl;
    }

}
