/*
 * Creates a named Transport for a payload type, optionally also taking an EncodingTransformer.
 */
package transport.event;

public interface TransportFactory {
    Transport createTransport(String transportName, Class payloadType, PayloadTransformer payloadTransformer);

    Transport createTransportWithEncoding(String transportName, Class payloadType, EncodingTransformer encodingTransformer, PayloadTransformer payloadTransformer);
}
