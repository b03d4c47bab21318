/* Stand-in for the shared model, which cannot be had: where a call is routed. The gateway stand-in has one node. */
package selveria.cfmu.common.iem;

public class RoutingContext {
}
