package selveria.cfmu.chmi.model;

/**
 * A role of the user together with one of the domains it gives access to.
 */
public final class RoleDomain {

    private final String role;
    private final String domain;

    public RoleDomain(final String role, final String domain) {
        this.role = role;
        this.domain = domain;
    }

    public String getRole() {
        return role;
    }

    public String getDomain() {
        return domain;
    }

}
