/*
 * Stand-in for the CUA client library, which cannot be had: the profile of the signed-in user as the
 * gateway stand-in sends it (the keys of its data file under user.<name>.).
 */
package selveria.cfmu.cua.client;

import selveria.cfmu.common.iem.UserRole;
import selveria.cfmu.cua.config.NESDomainAccessConfiguration;

import java.util.NoSuchElementException;
import java.util.Properties;

public class Profile {

    private final Properties data;

    public Profile(Properties data) {
        this.data = data;
    }

    public UserRole[] getRoleDescriptions() {
        String[] keys = list("roles");
        UserRole[] roles = new UserRole[keys.length];
        for (int i = 0; i < keys.length; i++) {
            roles[i] = new UserRole(keys[i], getRoleDescription(keys[i]));
        }
        return roles;
    }

    public String getRoleDescription(String role) {
        return data.getProperty("role." + role + ".description");
    }

    public String[] getDomains(String role) {
        return list("role." + role + ".domains");
    }

    public String[] getUseCases(String role) {
        return list("role." + role + ".usecases");
    }

    /**
     * @throws NoSuchElementException when the gateway has no NES configuration for the domain and role
     */
    public NESDomainAccessConfiguration getNESConfiguration(String domain, String role) {
        String key = "nes." + domain + "." + role;
        String url = data.getProperty(key + ".url");
        if (url == null) {
            throw new NoSuchElementException("No NES configuration for " + role + " in " + domain);
        }
        return new NESDomainAccessConfiguration(url, Boolean.valueOf(data.getProperty(key + ".use")));
    }

    private String[] list(String key) {
        String value = data.getProperty(key, "").trim();
        return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
    }
}
