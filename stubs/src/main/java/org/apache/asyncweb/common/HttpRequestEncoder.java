/* Stand-in for Apache AsyncWeb's HTTP codec on MINA 2.0.0-M1 (not served by any registry): only the members the server calls. */
package org.apache.asyncweb.common;

import java.nio.charset.CharsetEncoder;

import org.apache.mina.common.IoBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Writes an {@link HttpRequest}: request line, headers, empty line, body (for client-side sessions).
 */
public class HttpRequestEncoder implements ProtocolEncoder {

    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        HttpRequest request = (HttpRequest) message;
        CharsetEncoder encoder = HttpCodec.charset.newEncoder();
        IoBuffer buffer = IoBuffer.allocate(256);
        buffer.setAutoExpand(true);
        HttpCodec.writeString(buffer, request.getMethod() + " " + request.getRequestUri().toASCIIString()
                + " " + request.getProtocolVersion());
        HttpCodec.writeCrlf(buffer);
        HttpCodec.writeHeaders(request.getHeaders(), buffer, encoder);
        buffer.put(request.getContent());
        buffer.flip();
        out.write(buffer);
    }

    public void dispose(IoSession session) {
    }
}
