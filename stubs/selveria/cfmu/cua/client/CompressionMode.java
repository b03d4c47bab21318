/* Stand-in for the CUA client library, which cannot be had: how call payloads are compressed. */
package selveria.cfmu.cua.client;

public enum CompressionMode {
    DEFLATE
}
