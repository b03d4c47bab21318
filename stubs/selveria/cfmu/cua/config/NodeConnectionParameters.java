/* Stand-in for the CUA client library, which cannot be had: where a gateway node is. */
package selveria.cfmu.cua.config;

public class NodeConnectionParameters {

    private final SimulationSupport simulationSupport;
    private final String gatewayURL;

    public NodeConnectionParameters(String nodeName, String instanceName, boolean backup, boolean secure,
            SimulationSupport simulationSupport, String serverURL, String gatewayURL) {
        this.simulationSupport = simulationSupport;
        this.gatewayURL = gatewayURL;
    }

    public SimulationSupport getSimulationSupport() {
        return simulationSupport;
    }

    public String getGatewayURL() {
        return gatewayURL;
    }
}
