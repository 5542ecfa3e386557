/* Stand-in for Apache AsyncWeb's HTTP codec on MINA 2.0.0-M1 (not served by any registry): only the members the server calls. */
package org.apache.asyncweb.common;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;

/**
 * The HTTP codec: requests are decoded by {@link HttpRequestDecoder}; the subclass picks the
 * encoder.
 */
public abstract class HttpCodecFactory implements ProtocolCodecFactory {

    public ProtocolDecoder getDecoder(IoSession session) {
        return new HttpRequestDecoder();
    }
}
