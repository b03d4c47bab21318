/* Stand-in for the shared model, which cannot be had: a role of the user, with its description. */
package selveria.cfmu.common.iem;

public class UserRole {

    private final String key;
    private final String description;

    public UserRole(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }
}
