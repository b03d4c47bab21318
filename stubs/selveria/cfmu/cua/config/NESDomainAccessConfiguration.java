/* Stand-in for the CUA client library, which cannot be had: the NES access of a domain and role. */
package selveria.cfmu.cua.config;

public class NESDomainAccessConfiguration {

    private final String nesURL;
    private final Boolean useNes;

    public NESDomainAccessConfiguration(String nesURL, Boolean useNes) {
        this.nesURL = nesURL;
        this.useNes = useNes;
    }

    public String getNesURL() {
        return nesURL;
    }

    public Boolean getUseNes() {
        return useNes;
    }
}
