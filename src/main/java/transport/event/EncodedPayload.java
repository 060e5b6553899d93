/*
 * Abstract holder of a transport name with payload bytes and extra bytes.
 */
package transport.event;

public abstract class EncodedPayload {
    public abstract String getTransportName();

    public abstract byte[] getBytes();

    public abstract byte[] getExtras();
}
