/* Stand-in for the CUA client library, which cannot be had: whether a gateway serves live or simulated data. */
package selveria.cfmu.cua.config;

public enum SimulationSupport {
    NO_SIMULATION, SIMULATION_ONLY
}
