/* Stand-in for Apache AsyncWeb's HTTP codec on MINA 2.0.0-M1 (not served by any registry): only the members the server calls. */
package org.apache.asyncweb.common;

import java.util.Map;

import org.apache.mina.common.IoBuffer;

/**
 * An HTTP response as the encoder reads it.
 */
public interface HttpResponse {
    /** @return the protocol version written in the status line, "HTTP/1.1" */
    String getProtocolVersion();

    HttpResponseStatus getStatus();

    String getStatusReasonPhrase();

    /** @return the value of the header, names compared without case, or null */
    String getHeader(String name);

    /** @return the headers in the order they were set */
    Map<String, String> getHeaders();

    /** @return the body, or null for none */
    IoBuffer getContent();
}
