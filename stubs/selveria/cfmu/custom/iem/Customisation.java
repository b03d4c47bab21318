/* Stand-in for the shared model, which cannot be had: the customisation of a user, name/value pairs. */
package selveria.cfmu.custom.iem;

import java.util.Map;

public class Customisation {

    private final Map<String, String> pairs;

    public Customisation(Map<String, String> pairs) {
        this.pairs = pairs;
    }

    public Map<String, String> getPairs() {
        return pairs;
    }
}
