/* Stand-in for the CUA client library, which cannot be had: the kind of gateway node a client talks to. */
package selveria.cfmu.cua.config;

public enum NodeClass {
    DOMAIN
}
