/* Stand-in for Apache AsyncWeb's HTTP codec on MINA 2.0.0-M1 (not served by any registry): only the members the server calls. */
package org.apache.asyncweb.common;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Map;

import org.apache.mina.common.IoBuffer;

/**
 * Helpers that write the parts of an HTTP message into a buffer.
 */
public final class HttpCodec {
    /** the charset of the status line and the headers */
    public static final Charset charset = Charset.forName("ISO-8859-1");

    private HttpCodec() {
    }

    public static void writeString(IoBuffer buffer, String text) {
        buffer.put(text.getBytes(charset));
    }

    public static void writeCrlf(IoBuffer buffer) {
        buffer.put((byte) 13);
        buffer.put((byte) 10);
    }

    /** Writes each header as "Name: value" CRLF, then the empty line that ends the head. */
    public static void writeHeaders(Map<String, String> headers, IoBuffer buffer, CharsetEncoder encoder)
            throws CharacterCodingException {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            buffer.putString(e.getKey(), encoder);
            buffer.put((byte) ':');
            buffer.put((byte) ' ');
            buffer.putString(e.getValue(), encoder);
            writeCrlf(buffer);
        }
        writeCrlf(buffer);
    }

    public static void writeHeaders(HttpResponse response, IoBuffer buffer, CharsetEncoder encoder)
            throws CharacterCodingException {
        writeHeaders(response.getHeaders(), buffer, encoder);
    }

    /** Writes the body without moving the position of the response's own buffer. */
    public static void writeBody(HttpResponse response, IoBuffer buffer) {
        IoBuffer content = response.getContent();
        if (content != null) {
            buffer.put(content.duplicate());
        }
    }
}
