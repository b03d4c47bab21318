/*
 * Stand-in for the CUA client library, which cannot be had: how a call is made. The gateway stand-in has
 * one node and HttpClient negotiates the compression, so nothing here is read.
 */
package selveria.cfmu.cua.client;

public class RemoteCallParameters {

    private RemoteCallParameters() {
    }

    public static RemoteCallParameters createAnyNode(boolean sticky, CompressionMode compressionMode,
            int compressionThreshold) {
        return new RemoteCallParameters();
    }
}
